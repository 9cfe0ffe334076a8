/*
 * Robolectric tests of starting the app: MainActivity with a signer that is not the app's, the
 * lock timer driven by the process lifecycle, and the redirect of a secured screen to login. Each
 * test starts without a session, and after each one the application's lockTimer is cancelled so a
 * scheduled lock does not outlive the test. nextStarted reads intents from the application's
 * shadow, because screens started from the application or with new-task flags are recorded there.
 */
package net.dradalix.isc.sotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.dradalix.isc.sotp.activities.MainActivity;
import net.dradalix.isc.sotp.activities.security.LoginActivity;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import token.SeedToken;

/** App start and the session lock. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Cast because lockTimer is a field of SOtpApplication.
     */
    private final SOtpApplication app = (SOtpApplication) RuntimeEnvironment.getApplication();

    @Before
    public void noSession() {
        SessionManager.getInstance().clearSession();
    }

    @After
    public void stopLockTimer() {
        // Null when the app never went to the background during the test.
        if (app.lockTimer != null) {
            app.lockTimer.cancel();
        }
    }

    private Intent nextStarted(Class<?> screen, int flags) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Masked compare: only the given flags must be set; others may be too.
        assertEquals(flags, intent.getFlags() & flags);
        return intent;
    }

    @Test
    public void launcherStopsAtRootOrSignatureCheckAndStartsNothing() {
        // A signer that is not the app's: without su on the host, the signature check fails.
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] {new Signature("00")});
        // Replaces the signer in the package manager's record, so the app's own check reads this
        // signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // MainActivity finishes itself instead of going on.
        assertTrue(main.get().isFinishing());
        main.destroy();

        // Either message is accepted, since which check stops the start depends on the host.
        assertTrue(Arrays.asList(app.getString(R.string.error_rooted_phone),
                app.getString(R.string.error_envalid_appsign)).contains(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backgroundSchedulesLockAndForegroundCancelsItAndOpensMainWithoutSession() {
        // onCreate registered the app on the process lifecycle; it is moved to a private registry
        // so that the shared process owner keeps its state for other tests.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Counting before and after removal proves the application had registered itself as an
        // observer.
        int observers = process.getObserverCount();
        process.removeObserver(app);
        assertEquals(observers - 1, process.getObserverCount());
        LifecycleRegistry registry = new LifecycleRegistry(ProcessLifecycleOwner.get());
        registry.addObserver(app);

        // A cold start without a session: the launcher's MainActivity is the only one.
        registry.setCurrentState(Lifecycle.State.RESUMED);
        assertNull(shadowOf(app).getNextStartedActivity());
        SessionManager.getInstance().setSession(new SeedToken());
        // Going back to CREATED is the app leaving the foreground, which schedules the lock.
        registry.setCurrentState(Lifecycle.State.CREATED);
        Timer timer = app.lockTimer;
        assertNotNull(timer);
        // The lock has not fired yet, so the session is still there.
        assertTrue(SessionManager.getInstance().isSessionActive());

        // The Timer's 120 s cannot be shortened: the session is cleared as its task would do.
        SessionManager.getInstance().clearSession();
        // Coming back to the foreground cancels the timer, which is why scheduling on it then
        // throws.
        registry.setCurrentState(Lifecycle.State.STARTED);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
        // Without a session the return to the foreground opens MainActivity; NEW_TASK is needed as
        // it is started from the application.
        nextStarted(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void securedScreenRedirectsToLoginOnlyWithoutSession() {
        Robolectric.buildActivity(SettingActivity.class).setup();
        // Without a session the secured screen sends the user to login with a fresh task, clearing
        // the back stack.
        nextStarted(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        SessionManager.getInstance().setSession(new SeedToken());
        Robolectric.buildActivity(SettingActivity.class).setup();
        // With a session the same screen starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
