/*
 * Robolectric tests of FingerPrintActivity, each building a fully set-up activity and reading its
 * status text view. One test clicks cancel and reads the next started intent. The other changes
 * the shadowed keyguard, fingerprint manager and permission state one step at a time, starting a
 * fresh activity after each step, so every status reflects all host changes made so far.
 */
package net.dradalix.isc.sotp.activities.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import net.dradalix.isc.sotp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The older fingerprint screen reports the host's state; cancel opens LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through its lifecycle up to resume, so whatever it writes while
     * starting is in place when the caller reads it.
     */
    private static FingerPrintActivity start() {
        return Robolectric.buildActivity(FingerPrintActivity.class).setup().get();
    }

    private static String status(FingerPrintActivity activity) {
        return ((TextView) activity.findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void cancelOpensLogin() {
        FingerPrintActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint_password).getVisibility());
        activity.findViewById(R.id.cancel_btn).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The checks overwrite one another: the last failing one is shown, a secure host shows none. */
    @Test
    public void showsLastFailingHostCheck() {
        // With every shadow at its default all checks fail, and the lock-screen message is the one
        // expected to remain.
        assertEquals(app.getString(R.string.error_lock_screen), status(start()));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertEquals(app.getString(R.string.error_finger_print_register), status(start()));
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Enrolling one fingerprint clears the registration error and exposes the permission error
        // beneath it.
        sensor.setDefaultFingerprints(1);
        assertEquals(app.getString(R.string.error_finger_print_permission), status(start()));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(app.getString(R.string.error_finger_print_sensor), status(start()));
        sensor.setIsHardwareDetected(true);
        // Once the hardware is detected too, nothing fails and the status stays an empty string.
        assertEquals("", status(start()));
    }
}
