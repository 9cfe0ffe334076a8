/*
 * Robolectric tests of the fingerprint path through BiometricActivity, LoginActivity and
 * ChangePasswordActivity. setUp installs a FakeAndroidKeyStore, marks the sensor enrolled, zeroes
 * the failed-attempt counter and writes the password hash and version entries the screens read
 * from the "SOTP" preferences. finger stands in for the prompt by calling the success callback
 * held by the activity's BiometricViewModel, passing back that view model's own crypto object, so
 * the cipher the activity prepared really encrypts or decrypts. register chains typing, finger and
 * next to get a session, then stores an encrypted server key, a mobile number and one card for the
 * login and change-password tests to read back.
 */
package androidx.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.dradalix.isc.sotp.activities.otplist.OtpListTest.next;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.stored;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.iid.FirebaseInstanceId;

import javax.crypto.spec.IvParameterSpec;

import keystore.FakeAndroidKeyStore;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.MainActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.otplist.OtpListTest;
import net.dradalix.isc.sotp.activities.security.BiometricActivity;
import net.dradalix.isc.sotp.activities.security.LoginActivity;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;
import net.dradalix.isc.sotp.activities.setting.ChangePasswordActivity;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.AppDataCleaner;
import net.dradalix.isc.sotp.manager.BiometricAuthManager;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenStore;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import token.SeedToken;

/**
 * Register the fingerprint, log in with it and change the password with it: the test is the
 * finger, FakeAndroidKeyStore the key store.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * PASSWORD is the one whose SHA-256 hash setUp stores, so it is the right password; SERVER_KEY
     * is the plain value register encrypts and the tests expect to decrypt again.
     */
    private static final String PASSWORD = "Passw0rd!", SERVER_KEY = "JBFHX9CSUMMI2IFV";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screens read and write, so the assertions on
     * FINGER_PRINT_PASSWORD and SHA256_PASSWORD see what the activities left.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SOTP", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Installing gives each test an empty key store, so a fingerprint key made by an earlier
        // test cannot be used here.
        FakeAndroidKeyStore.install();
        // Enrolled by default; noSensorShowsItsMessage turns it off before typing.
        sensor(true);
        // The counter is static and so outlives a test; without the reset the fourth wrong
        // password in wrongPasswordShowsMessageAndFourthWipesData would not be the one that wipes.
        AppDataCleaner.setFailedAttempts(0);
        // As RegisterActivity and KeyExchangerActivity leave them.
        prefs.edit().putString("SHA256_PASSWORD", DigestUtils.sha256Hex(PASSWORD))
                .putString("version", "SUPPORT_ANDROID_10").putString("UPDATE_APP_VERSION", "UPDATE_APP_VERSION")
                .putFloat("APP_VERSION", 1.9f).putString("UPDATE_HASH", "UPDATE_HASH").commit();
    }

    private void sensor(boolean enrolled) {
        // The shadow of the platform BiometricManager decides what the app is told about usable,
        // enrolled biometrics.
        ShadowBiometricManager shadow = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        shadow.setCanAuthenticate(enrolled);
    }

    /** A successful touch on the prompt the activity shows. */
    private static void finger(FragmentActivity activity) {
        // Idle first so the prompt the click posted is set up and the view model holds its
        // callback and crypto object.
        shadowOf(Looper.getMainLooper()).idle();
        BiometricViewModel vm = new ViewModelProvider(activity).get(BiometricViewModel.class);
        // The result carries the view model's own CryptoObject, so the cipher initialised by the
        // activity is the one it then uses, as on a device after a real touch.
        vm.getClientCallback().onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(vm.getCryptoObject(),
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        // Idle again so work posted from the callback, such as starting the next screen or showing
        // a dialog, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BiometricActivity typeOnBiometric(String password) {
        BiometricActivity activity = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pin)).setText(password);
        // The click checks the typed password before any prompt: a wrong one shows a toast, and a
        // right one without a sensor shows the sensor message.
        activity.findViewById(R.id.fingerprint_btn).performClick();
        return activity;
    }

    /** Registers the fingerprint, then stores the server key, mobile and a card under the session. */
    private SeedToken register() throws Exception {
        BiometricActivity activity = typeOnBiometric(PASSWORD);
        finger(activity);
        // next consumes the started intent, so a later next in the same test sees only screens
        // started after registration.
        next(activity);
        SeedToken s = SessionManager.getInstance().getSession();
        // The session's IV string is 16 characters (see the assertion in the first test), giving
        // the 16-byte IV AES needs.
        IvParameterSpec iv = new IvParameterSpec(s.getIv().getBytes());
        // Encrypted under the session key, so a later login that rebuilds the session from the
        // fingerprint-decrypted password can read them.
        prefs.edit().putString("SERVER_KEY", AesCipherUtil.encryptAes(s.getKey(), SERVER_KEY, iv))
                .putString("MOBILE_NO", AesCipherUtil.encryptAes(s.getKey(), "989123456789", iv)).commit();
        // One card of the FIRST type, so TokenStore.get(0) exists for the change-password test.
        new TokenStore(app).save(new OtpUri(OtpListTest.uri(OtpListTest.FIRST, "603799", "1234", "")));
        return s;
    }

    @Test
    public void rightPasswordAndFingerStorePasswordAndOpenOtpList() {
        BiometricActivity activity = typeOnBiometric(PASSWORD);
        finger(activity);
        assertEquals(FragmentPagerSupport.class.getName(), next(activity));
        SeedToken s = SessionManager.getInstance().getSession();
        assertEquals(PASSWORD, s.getPassword());
        // The IV is the first 16 characters of the Firebase instance id with every character
        // outside A-Z, a-z and 0-9 turned into 'A'; for example "ab-cd_..." becomes "abAcdA...".
        assertEquals(FirebaseInstanceId.getInstance().getId().substring(0, 16).replaceAll("[^A-Za-z0-9]", "A"), s.getIv());
        assertFalse(prefs.getString("FINGER_PRINT_PASSWORD", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsMessageAndFourthWipesData() {
        // Attempts 1 to 3 show the message, keep the password hash and start nothing; the fourth
        // also wipes the hash and opens RegisterActivity.
        for (int i = 1; i <= 4; i++) {
            BiometricActivity activity = typeOnBiometric("Wrong123");
            assertEquals(app.getString(R.string.validation_PasswordNotValid), ShadowToast.getTextOfLatestToast());
            assertEquals(i < 4, prefs.contains("SHA256_PASSWORD"));
            assertEquals(i < 4 ? null : RegisterActivity.class.getName(), next(activity));
        }
    }

    @Test
    public void noSensorShowsItsMessage() {
        sensor(false);
        BiometricActivity activity = typeOnBiometric(PASSWORD);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_finger_print_sensor)));
        assertNull(next(activity));
        assertFalse(prefs.contains("FINGER_PRINT_PASSWORD"));
        // The right password is no failed attempt.
        assertEquals(0, AppDataCleaner.failedAttempts);
    }

    @Test
    public void fingerprintButtonDecryptsStoredPasswordAndOpensOtpList() throws Exception {
        register();
        // Cleared so that only the fingerprint path can rebuild the session.
        SessionManager.getInstance().clearSession();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.fingerprint_btn).performClick();
        finger(activity);
        assertEquals(FragmentPagerSupport.class.getName(), next(activity));
        assertTrue(SessionManager.getInstance().isSessionActive());
        assertEquals(PASSWORD, SessionManager.getInstance().getSession().getPassword());
        // The server key decrypts under the rebuilt session, which shows the password and IV came
        // back right.
        assertEquals(SERVER_KEY, stored("SERVER_KEY", SeedToken::getKey));
    }

    @Test
    public void fingerprintButtonWithoutStoredPasswordOpensRegistration() {
        // With no FINGER_PRINT_PASSWORD stored, the button opens fingerprint registration instead
        // of a prompt.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.fingerprint_btn).performClick();
        assertEquals(BiometricActivity.class.getName(), next(activity));
    }

    @Test
    public void lostKeyDropsStoredPasswordAndOpensMainWithoutAPrompt() throws Exception {
        register();
        SessionManager.getInstance().clearSession();
        FakeAndroidKeyStore.install(); // the key is gone, as after a new enrolment
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.fingerprint_btn).performClick();
        finger(activity);
        // After the touch the stored ciphertext cannot be decrypted with the new key store: a
        // message, a single MainActivity start, no session and the stored password removed.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_biometric_key)));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertNull(next(activity));
        assertFalse(SessionManager.getInstance().isSessionActive());
        assertFalse(prefs.contains("FINGER_PRINT_PASSWORD"));

        // With no IV stored, setting up decryption recovers once instead of calling itself.
        prefs.edit().remove("SHARED_PREFERENCES_IV").commit();
        BiometricAuthManager manager = new BiometricAuthManager(activity);
        // Passing false sets up the decrypting side, which needs the stored IV that was just
        // removed.
        manager.initKeyStore(false);
        assertNull(manager.initCipher(false));
    }

    @Test
    public void hasFingerPrintExtraPromptsOnFocusAndMovesOldKeyData() throws Exception {
        SeedToken s = register();
        // Puts the server key back encrypted under the session's old key and removes UPDATE_HASH
        // and MOBILE_NO, as data left from before a key change.
        prefs.edit().remove("UPDATE_HASH").putString("SERVER_KEY", AesCipherUtil.encryptAes(s.getOldKey(), SERVER_KEY,
                new IvParameterSpec(s.getIv().getBytes()))).remove("MOBILE_NO").commit();
        SessionManager.getInstance().clearSession();
        Intent intent = new Intent(app, LoginActivity.class).putExtra("hasFingerPrint", true);
        // windowFocusChanged(true) with the hasFingerPrint extra shows the prompt at once, with no
        // button click.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().windowFocusChanged(true).get();
        finger(activity);
        assertEquals(FragmentPagerSupport.class.getName(), next(activity));
        // After login the server key decrypts under the current key, so it was moved over from the
        // old one.
        assertEquals(SERVER_KEY, stored("SERVER_KEY", SeedToken::getKey));
        // The login writes UPDATE_HASH back after the move.
        assertEquals("UPDATE_HASH", prefs.getString("UPDATE_HASH", ""));
    }

    @Test
    public void changePasswordWithFingerReencryptsEverything() throws Exception {
        register();
        // Kept to show the card's secret survives re-encryption under the new password.
        byte[] secret = new TokenStore(app).get(0).getSecret();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.new_password)).setText("N3w!Passw0rd");
        ((EditText) activity.findViewById(R.id.confirm_password)).setText("N3w!Passw0rd");
        // Confirming with matching new passwords opens the fingerprint prompt.
        activity.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong finger first; the prompt stays open for the right one.
        new ViewModelProvider(activity).get(BiometricViewModel.class).getClientCallback().onAuthenticationFailed();
        finger(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the dialog's positive action runs and starts SettingActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingActivity.class.getName(), next(activity));

        // A fresh manager reads the fingerprint key from FakeAndroidKeyStore, proving the stored
        // password is the new one encrypted under that key.
        BiometricAuthManager manager = new BiometricAuthManager(app);
        manager.initKeyStore(false);
        // The stored password is read with URL_SAFE Base64 decoding before the cipher decrypts it.
        assertEquals("N3w!Passw0rd", new String(manager.initCipher(false).doFinal(
                Base64.decode(prefs.getString("FINGER_PRINT_PASSWORD", ""), Base64.URL_SAFE))));
        assertEquals(DigestUtils.sha256Hex("N3w!Passw0rd"), prefs.getString("SHA256_PASSWORD", ""));
        assertEquals("N3w!Passw0rd", SessionManager.getInstance().getSession().getPassword());
        assertEquals(SERVER_KEY, stored("SERVER_KEY", SeedToken::getKey));
        assertEquals("989123456789", stored("MOBILE_NO", SeedToken::getKey));
        // The card's secret is byte for byte unchanged after re-encryption.
        assertArrayEquals(secret, new TokenStore(app).get(0).getSecret());
    }
}
