/*
 * Robolectric tests that drive the registration, login, card-adding and password-change screens by
 * typing into views and clicking buttons. They then check the started screen, toasts, dialogs and
 * the SOTP preferences. started and next idle the main looper and drain the started-activity
 * queue, so each check sees only what the last action opened. activate registers, runs the key
 * exchange against OtpServer and returns the server key. bank encrypts a seed under that key, and
 * addCard pastes the result into SeedGeneratorActivity.
 */
package net.dradalix.isc.sotp.activities.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.idleUntil;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.keyExchanger;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.printed;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.stored;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.ChangePasswordActivity;
import net.dradalix.isc.sotp.activities.setting.PublicFaqActivity;
import net.dradalix.isc.sotp.activities.setting.PublicGuidanceActivity;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.AppDataCleaner;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;
import server.OtpServer;
import token.SeedToken;

/** Register, log in, add a card and change the password, without a fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {
    /**
     * PASS is the password every activated test registers. CARD holds the card's digit groups that
     * bank puts ahead of the SMS code; the card map key 6037991234 used below is these groups
     * without the dashes.
     */
    private static final String PASS = "Abcd123!", MOBILE = "989123456789", CARD = "603799-1234-";
    private static final String OTP_LIST = FragmentPagerSupport.class.getName();
    /**
     * A 40-character Base32 secret; tests compare each stored token secret with its decoded bytes.
     */
    private static final String SECRET = "JBIVN1VXMNGO0WQMTIJRT1NBKCOE2KTMKGMGO1VM";
    /**
     * Receives everything OtpServer prints, such as the activation code and the server key, which
     * printed then reads with a regex.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
    /**
     * Only activate starts a server, so it stays null in tests that never activate.
     */
    private OtpServer server;

    @Before
    public void setUp() {
        // Both are static state that would otherwise carry over from earlier tests: the
        // wrong-password count drives the wipe test, and the session decides what stored data can
        // be read.
        AppDataCleaner.setFailedAttempts(0);
        SessionManager.getInstance().clearSession();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The screen started last once the main looper is idle, the queue emptied. */
    private static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // getNextStartedActivity removes each intent it returns, so draining the queue also clears
        // older starts; null means nothing was started since the last drain.
        for (Intent in; (in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = in;
        return last;
    }

    private static String next() {
        Intent last = started();
        return last == null ? null : last.getComponent().getClassName();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static SeedToken session() {
        return SessionManager.getInstance().getSession();
    }

    private static IvParameterSpec iv() {
        // The IV is the bytes of the session's IV string, shared by stored data and bankEncrypt.
        return new IvParameterSpec(session().getIv().getBytes());
    }

    private RegisterActivity register(String pass, String confirm, boolean simple) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.password, pass);
        type(a, R.id.confirm_password, confirm);
        ((CheckBox) a.findViewById(R.id.simple_password_chk)).setChecked(simple);
        // simple selects the looser password rule before the click validates both fields.
        a.findViewById(R.id.register_btn).performClick();
        return a;
    }

    private LoginActivity login(String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.pin, pass);
        a.findViewById(R.id.login_btn).performClick();
        return a;
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Registers PASS, exchanges keys with the server stand-in as SmsActivity and KeyExchanger do; the server key. */
    private String activate(boolean oldKey) throws Exception {
        register(PASS, PASS, false);
        // Drains the SmsActivity start that registration triggered, so the queue holds only what
        // the key exchange opens.
        next();
        // oldKey true keeps the session off the new key for the migration test; every other caller
        // uses the new key.
        session().setUseNewKey(!oldKey);
        // The server listens on the port of the api_base_url setting, where the app's client sends
        // its requests; autoflush makes each printed line visible to printed at once.
        server = OtpServer.start(URI.create(app.getString(R.string.api_base_url)).getPort(), new PrintStream(printed, true));
        KeyExchangerActivity a = keyExchanger(MOBILE);
        type(a, R.id.code, printed(printed, "activation code (\\d{6})"));
        a.findViewById(R.id.confirm_btn).performClick();
        Intent[] next = new Intent[1];
        // The server's reply comes back on another thread, so the main looper is idled until a
        // start appears; the array lets the lambda hand back the intent.
        idleUntil(() -> (next[0] = started()) != null);
        assertEquals(OTP_LIST, next[0].getComponent().getClassName());
        // The server key is the Base64 string the server printed for this mobile number.
        return printed(printed, "Server key for device \\S+ \\(" + MOBILE + "\\): (\\S+)");
    }

    /** The bank's side: AES/CBC/PKCS5 under the Base64-decoded server key and the session IV, Base32 unpadded. */
    public static String bankEncrypt(String serverKey, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(serverKey), "AES"), iv());
        // Removing the padding gives the expected length: 51 bytes of seed text pad to 64 under
        // PKCS5, and 64 bytes give 103 Base32 characters plus one '='.
        return new Base32().encodeAsString(c.doFinal(text.getBytes())).replace("=", "");
    }

    /** The bank's SMS and ATM code (103 Base32 characters for 64 bytes): the SMS has the card's groups, a digit,
     *  the first 95; the ATM code the last 8. */
    private static String[] bank(String serverKey, int type) throws Exception {
        // The seed text is SECRET, the password type and a serial, joined by slashes: 40 + 11 = 51
        // bytes.
        return bank(serverKey, SECRET + "/" + type + "/12345678");
    }

    private static String[] bank(String serverKey, String text) throws Exception {
        String b32 = bankEncrypt(serverKey, text);
        // CARD is 12 characters and the digit makes 13, so the Base32 text starts at index 13 of
        // the SMS, which is why substring(13) recovers it later.
        return new String[]{CARD + "1" + b32.substring(0, 95), b32.substring(95)};
    }

    private void addCard(String[] codes, String label) {
        SeedGeneratorActivity a = Robolectric.buildActivity(SeedGeneratorActivity.class).setup().get();
        type(a, R.id.SMSPass, codes[0]);
        // The ATM code is typed in lower case, so the screen must accept it that way for any card
        // to be saved.
        type(a, R.id.ATMPass, codes[1].toLowerCase());
        type(a, R.id.card_label, label);
        a.findViewById(R.id.save_btn).performClick();
    }

    @Test
    public void registerStoresHashSetsSessionAndOpensSmsAndGuides() throws Exception {
        RegisterActivity a = register("abcd1234", "abcd1234", true);
        // Only the SHA-256 hex of the password goes to preferences, while the session holds the
        // typed password.
        assertEquals(DigestUtils.sha256Hex("abcd1234"), prefs.getString("SHA256_PASSWORD", ""));
        assertTrue(SessionManager.getInstance().isSessionActive());
        assertEquals("abcd1234", session().getPassword());
        assertEquals(SmsActivity.class.getName(), next());
        a.findViewById(R.id.installation_guide).performClick();
        assertEquals(PublicGuidanceActivity.class.getName(), next());
        a.findViewById(R.id.faq_guide).performClick();
        assertEquals(PublicFaqActivity.class.getName(), next());
    }

    @Test
    public void passwordRulesRefuseWeakOrUnconfirmedPasswords() throws Exception {
        EditText pass = register("abcd1234", "abcd1234", false).findViewById(R.id.password);
        // abcd1234 passes the simple rule in the test above, but with simple unchecked the complex
        // rule refuses it.
        assertEquals(app.getString(R.string.validation_Complex_Password), pass.getError().toString());
        pass = register("abcdefgh", "abcdefgh", true).findViewById(R.id.password);
        // Letters alone are refused even under the simple rule.
        assertEquals(app.getString(R.string.validation_Simple_Password), pass.getError().toString());
        // A confirmation differing by one character sets its error on the confirm field, not the
        // password field.
        EditText confirm = register(PASS, "Abcd123?", false).findViewById(R.id.confirm_password);
        assertEquals(app.getString(R.string.validation_passwordsNotMatch), confirm.getError().toString());
        // None of the three refusals stored a hash or opened a screen.
        assertEquals("", prefs.getString("SHA256_PASSWORD", ""));
        assertNull(next());
    }

    @Test
    public void rightPasswordReadsStoredDataAndOpensOtpList() throws Exception {
        String key = activate(false);
        addCard(bank(key, 1), "");
        assertEquals(OTP_LIST, next());
        // Clearing the session forces login to rebuild it from the password and stored data alone.
        SessionManager.getInstance().clearSession();

        login(PASS);
        assertEquals(OTP_LIST, next());
        // The stored settings still decrypt under the key of the session that login rebuilt.
        assertEquals(key, stored("SERVER_KEY", SeedToken::getKey));
        assertEquals(MOBILE, stored("MOBILE_NO", SeedToken::getKey));
        assertArrayEquals(new Base32().decode(SECRET), new TokenStore(app).get(0).getSecret());
        // A successful login records today's date as ddMMyyyy in APP_DATE.
        assertEquals(new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH).format(new Date()), prefs.getString("APP_DATE", ""));
    }

    @Test
    public void loginRoutesExpiredPasswordNotMovedDeviceAndOldAppVersion() throws Exception {
        activate(false);
        // A date 61 days back is expected to count as expired; the long literal keeps 61 ×
        // 86400000 = 5270400000 ms from overflowing int.
        prefs.edit().putString("APP_DATE", new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 61 * 86400000L))).commit();
        login(PASS);
        Intent expired = started();
        assertEquals(ChangePasswordActivity.class.getName(), expired.getComponent().getClassName());
        // The expiry dialog appears only once ChangePasswordActivity is built from the intent
        // login sent.
        Robolectric.buildActivity(ChangePasswordActivity.class, expired).setup();
        assertEquals(app.getString(R.string.password_is_expired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString());

        // With UPDATE_APP_VERSION missing, login routes to AskMobileNumberActivity.
        prefs.edit().remove("UPDATE_APP_VERSION").commit();
        login(PASS);
        assertEquals(AskMobileNumberActivity.class.getName(), next());
        // UPDATE_APP_VERSION is still missing here, so a missing version is routed to SmsActivity
        // ahead of it.
        prefs.edit().remove("version").commit();
        login(PASS);
        assertEquals(SmsActivity.class.getName(), next());
    }

    @Test
    public void fourthWrongPasswordWipesDataAndOpensRegister() throws Exception {
        activate(false);
        LoginActivity a = login("Wrong1234");
        // Each round checks the attempt just made and then makes the next, so after three rounds
        // four wrong passwords have been tried and the first three each toasted.
        for (int i = 1; i < 4; i++) {
            assertNull(next());
            assertEquals(app.getString(R.string.validation_PasswordNotValid), ShadowToast.getTextOfLatestToast());
            a.findViewById(R.id.login_btn).performClick();
        }
        assertEquals(RegisterActivity.class.getName(), next());
        // The wipe empties the whole SOTP preferences file.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void oldKeyDataIsMovedOnceToTheNewKey() throws Exception {
        // The session stays off the new key, while the loop below reads token secrets under the
        // new key and rewrites them under the old one.
        String key = activate(true);
        addCard(bank(key, 1), "");
        addCard(bank(key, 2), "");
        // Secrets under the old key, as before UPDATE_HASH.
        SharedPreferences tokens = app.getSharedPreferences("tokens", Context.MODE_PRIVATE);
        for (String id : tokens.getAll().keySet()) {
            JsonObject json = JsonParser.parseString(tokens.getString(id, "")).getAsJsonObject();
            String clear = AesCipherUtil.decryptAes(session().getNewKey(), json.get("secret").getAsString(), iv());
            json.addProperty("secret", AesCipherUtil.encryptAes(session().getOldKey(), clear, iv()));
            tokens.edit().putString(id, json.toString()).commit();
        }
        // Removing the flag marks the data as not yet moved, so the next login has to move it.
        prefs.edit().remove("UPDATE_HASH").commit();

        // The second login must find the data already under the new key and read the same values,
        // so the move is not applied twice.
        for (int i = 0; i < 2; i++) {
            SessionManager.getInstance().clearSession();
            login(PASS);
            assertEquals(OTP_LIST, next());
            // The flag's value is its own name.
            assertEquals("UPDATE_HASH", prefs.getString("UPDATE_HASH", ""));
            assertEquals(key, stored("SERVER_KEY", SeedToken::getNewKey));
            assertEquals(MOBILE, stored("MOBILE_NO", SeedToken::getNewKey));
            TokenStore store = new TokenStore(app);
            // Both cards remain, each with the original secret.
            assertEquals(2, store.size());
            for (int t = 0; t < 2; t++) assertArrayEquals(new Base32().decode(SECRET), store.get(t).getSecret());
        }
    }

    @Test
    public void wrongFormatAndWrongKeyGiveTheirMessages() throws Exception {
        String key = activate(false);
        // A pasted bank notice, not the code, whose last line is shorter than the dashed header.
        addCard(new String[]{"Your card's one-time password codes come in the next message. Paste that one here"
                + " instead of this one.\nThanks", "abcd2345"}, "");
        assertEquals(app.getString(R.string.error_wrongFormat), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A seed with nothing before its type: the token can't be built, and nothing is saved.
        addCard(bank(key, "this seed has no secret before its type /1/12345678"), "");
        assertEquals(app.getString(R.string.error_wrongFormat), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        addCard(bank(key, "no serial in this text, only words and no slashes at all"), "");
        assertEquals(app.getString(R.string.error_wrongFormat), ShadowToast.getTextOfLatestToast());
        // A wrong key under which decryption fails (about 1 in 256 gives valid padding).
        String[] codes;
        // Each candidate key is n formatted as 16 digits, giving 16 ASCII bytes for AES-128,
        // Base64-encoded like a server key; n = 0 gives sixteen zeros.
        int n = 0;
        do {
            codes = bank(Base64.getEncoder().encodeToString(String.format("%016d", n++).getBytes()), 1);
        } while (AesCipherUtil.decryptBase32Aes(key, codes[0].substring(13) + codes[1], iv()) != null);
        addCard(codes, "");
        assertEquals(app.getString(R.string.error_KeyNotValid), ShadowToast.getTextOfLatestToast());
        // No screen opened and no token was stored after any of the four refusals.
        assertNull(next());
        assertEquals(0, new TokenStore(app).size());
    }

    @Test
    public void cardFromSmsAndAtmCodeIsSavedAndKeepsOneLabel() throws Exception {
        String key = activate(false);
        addCard(bank(key, 1), "");
        assertEquals(OTP_LIST, next());
        TokenStore store = new TokenStore(app);
        assertArrayEquals(new Base32().decode(SECRET), store.get(0).getSecret());
        // With an empty label, the saved label holds the card's groups 603799 and 1234 joined by
        // asterisks.
        assertEquals("رمز اول*603799***1234", store.get(0).getLabel());
        // The first password type gives a show length of 4.
        assertEquals("4", store.get(0).getShowLength());
        // The second password type, same label: the same card.
        addCard(bank(key, 2), "");
        assertEquals(OTP_LIST, next());
        // The second type lands on the same card, whose two entries share one card key, and the
        // entry at index 0 now reports 7.
        assertEquals("7", store.get(0).getShowLength());
        assertEquals(2, store.getCardMap().get("6037991234").getEntries().size());
        // A card without a label takes a new one without asking; a labelled card asks first.
        addCard(bank(key, 1), "Home");
        assertEquals(OTP_LIST, next());
        addCard(bank(key, 2), "Work");
        // Now that Home is set, Work opens a dialog naming the current label, and nothing starts
        // until it is accepted.
        assertNull(next());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).contains("Home"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(OTP_LIST, next());
        TokenRecord card = store.getCardMap().get("6037991234");
        assertEquals("Work", card.getCardLabel());
        // Both labelled adds replaced the card's two entries rather than adding new ones, and each
        // entry carries the new label.
        assertEquals(2, store.size());
        for (int t = 0; t < 2; t++) assertTrue(card.getEntries().get(t).toString().contains("cardLabel=Work"));
    }

    @Test
    public void changedPasswordReEncryptsStoredDataAndLogsIn() throws Exception {
        String key = activate(false);
        addCard(bank(key, 1), "");
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Drains anything started while building, so later next calls see only what confirm opens.
        next();
        type(a, R.id.current_password, "Abcd123?");
        type(a, R.id.new_password, "Wxyz789#");
        type(a, R.id.confirm_password, "Wxyz789#");
        a.findViewById(R.id.confirm_btn).performClick();
        // A wrong current password toasts and leaves the stored hash unchanged.
        assertEquals(app.getString(R.string.validation_PasswordNotValid), ShadowToast.getTextOfLatestToast());
        assertEquals(DigestUtils.sha256Hex(PASS), prefs.getString("SHA256_PASSWORD", ""));

        type(a, R.id.current_password, PASS);
        a.findViewById(R.id.confirm_btn).performClick();
        // With the right password the summary dialog shows, the hash and session password change,
        // and the stored settings and token secret still decrypt under the updated session.
        assertEquals(app.getString(R.string.chage_pass_summary), message(ShadowDialog.getLatestDialog()));
        assertEquals(DigestUtils.sha256Hex("Wxyz789#"), prefs.getString("SHA256_PASSWORD", ""));
        assertEquals("Wxyz789#", session().getPassword());
        assertEquals(key, stored("SERVER_KEY", SeedToken::getKey));
        assertEquals(MOBILE, stored("MOBILE_NO", SeedToken::getKey));
        assertArrayEquals(new Base32().decode(SECRET), new TokenStore(app).get(0).getSecret());

        // Logging in again with the new password, from an empty session, proves the re-encrypted
        // data is readable on its own.
        SessionManager.getInstance().clearSession();
        login("Wxyz789#");
        assertEquals(OTP_LIST, next());
    }
}
