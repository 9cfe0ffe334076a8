/*
 * Tests the QR scanner and the older add-seed screen under a session set in setUp, with the server
 * key stored encrypted under the session key and DEVICE_KEY as IV. scan draws a QR code into a
 * synthetic camera frame, hands it to the ZXingScannerView, waits for the screen it starts and
 * opens SeedGeneratorActivity with that intent. addSeed encrypts a seed with bankEncrypt and
 * splits the ciphertext between the SMS field, after a dashed header, and the ATM field, as the
 * old screen expects to find it.
 */
package net.dradalix.isc.sotp.activities.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.dradalix.isc.sotp.activities.security.PasswordFlowTest.bankEncrypt;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import javax.crypto.spec.IvParameterSpec;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import token.SeedToken;

/** The scanner, fed a camera frame, and the older add-seed screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndOldSeedTest {
    /**
     * DEVICE_KEY has 16 characters, so it also serves as the 16-byte AES IV.
     */
    private static final String DEVICE_KEY = "ABCDEFGHIJKLMNOP", SERVER_KEY = "AAECAwQFBgcICQoLDA0ODw==";
    /**
     * Four copies give a 64-character secret.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV".repeat(4);
    private final Application app = RuntimeEnvironment.getApplication();
    private TokenStore store;

    @Before
    public void setUp() {
        SeedToken session = new SeedToken();
        session.setPassword("Aa123456");
        session.setDeviceKey(DEVICE_KEY);
        SessionManager.getInstance().setSession(session);
        app.getSharedPreferences("SOTP", Context.MODE_PRIVATE).edit().putString("SERVER_KEY",
                AesCipherUtil.encryptAes(session.getKey(), SERVER_KEY, new IvParameterSpec(DEVICE_KEY.getBytes()))).commit();
        // Made after the session is set, since the stored tokens are read under it.
        store = new TokenStore(app);
    }

    /** Shows the scanner a 240x240 NV21 frame holding a QR code of text; returns the screen it opens. */
    private SeedGeneratorActivity scan(String text) throws Exception {
        // Camera permission and a camera 0 must exist before the scanner can open a preview.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScanBarcodeActivity activity = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        // The frame is fed only once the scanner has added its preview and finished layout; before
        // that it could not decode.
        idleUntil(() -> scanner.getChildCount() > 0 && !scanner.isLayoutRequested());
        int size = 240;
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
        // NV21 is a full-size luminance plane followed by half as many interleaved chroma bytes:
        // 240 × 240 × 3 / 2 = 86,400 bytes.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int i = 0; i < size * size; i++) {
            // The 100 × 100 code sits at offset 70, so it spans pixels 70 to 169 with a 70-pixel
            // light margin on each side of the 240-pixel frame.
            int x = i % size - 70, y = i / size - 70;
            // Dark modules get luminance 0 and everything else 255; the chroma bytes stay 0, which
            // is fine as only luminance is decoded.
            frame[i] = (byte) (x >= 0 && y >= 0 && x < 100 && y < 100 && code.get(x, y) ? 0 : 255);
        }
        scanner.onPreviewFrame(frame, camera);
        Intent[] next = new Intent[1];
        // Decoding may finish on later looper turns, so the loop waits until an intent is started;
        // the one-element array lets the lambda keep it.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(activity.isFinishing());
        // The result screen is built from the started intent, so any extras it carries reach
        // SeedGeneratorActivity.
        return Robolectric.buildActivity(SeedGeneratorActivity.class, next[0]).setup().get();
    }

    @Test
    public void scannedAtmCodeFillsAtmField() throws Exception {
        SeedGeneratorActivity seed = scan("abcd2345");
        // A lower-case scan is accepted and shown upper-case in the ATM field.
        assertEquals("ABCD2345", ((EditText) seed.findViewById(R.id.ATMPass)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scannedCodeOutsideFormatIsRefused() throws Exception {
        // A code outside the accepted format leaves the field empty and shows the not-scanned
        // message in a dialog.
        SeedGeneratorActivity seed = scan("ABCD0123");
        assertEquals("", ((EditText) seed.findViewById(R.id.ATMPass)).getText().toString());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.barcode_not_scaned), message.getText().toString());
    }

    /** Types into SeedGeneratorActiviry the SMS line (header + ciphertext but its last 8), then more SMS text, and
     *  the ATM code. */
    private SeedGeneratorActiviry addSeed(String smsHeader, String seed, String more) throws Exception {
        String cipherText = bankEncrypt(SERVER_KEY, seed);
        // The last 8 ciphertext characters go into the ATM field and the rest follows the header
        // in the SMS text.
        int cut = cipherText.length() - 8;
        SeedGeneratorActiviry activity = Robolectric.buildActivity(SeedGeneratorActiviry.class).setup().get();
        ((EditText) activity.findViewById(R.id.SMSPass)).setText("Bank SMS\n" + smsHeader + cipherText.substring(0, cut) + more);
        ((EditText) activity.findViewById(R.id.ATMPass)).setText(cipherText.substring(cut));
        activity.findViewById(R.id.save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void oldSeedScreenAddsFirstPassword() throws Exception {
        // The header's type digit 1 matches the "/1/" inside the seed, so one FIRST token is saved
        // and the list opens.
        SeedGeneratorActiviry activity = addSeed("603799-1234-1", SECRET + "/1/12345678", "");
        assertEquals(FragmentPagerSupport.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, store.size());
        // The saved URI joins type, six leading and four trailing card digits with asterisks, and
        // carries SHA256, 6 digits, a 60 s period and empty label and show length.
        assertEquals("otpauth://totp/رمز اول*603799***1234?secret=" + SECRET
                + "&issuer=ISC&algorithm=SHA256&digits=6&period=60&cardLabel=&otpShowLength=", store.get(0).toString());
    }

    @Test
    public void oldSeedScreenRefusesTypeMismatch() throws Exception {
        // Header type 2 against seed type 1 is a type mismatch.
        SeedGeneratorActiviry activity = addSeed("603799-1234-2", SECRET + "/1/12345678", "");
        assertEquals(app.getString(R.string.error_otpType), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A pasted SMS whose last line is shorter than the dashed header.
        activity = addSeed("603799-1234-1", SECRET + "/1/12345678", "\nThanks");
        assertEquals(app.getString(R.string.error_wrongFormat), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A type digit other than 1 or 2 builds no token.
        activity = addSeed("603799-1234-3", SECRET + "/3/12345678", "");
        assertEquals(app.getString(R.string.error_wrongFormat), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // None of the three refused inputs stored a token.
        assertEquals(0, store.size());
    }
}
