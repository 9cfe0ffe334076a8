/*
 * Robolectric tests of the activation screens against OtpServer, which setUp starts before each
 * test and tearDown stops. Screens run on the main looper while server replies arrive on other
 * threads, so idleUntil polls the looper for up to five seconds. Tests read what the server
 * printed (codes, keys, SMS text) through printed. They check stored settings by decrypting them
 * under the session with stored. PasswordFlowTest reuses printed, stored, idleUntil and
 * keyExchanger.
 */
package net.dradalix.isc.sotp.activities.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.IvParameterSpec;

import api.SmsService;
import api.ApiClient;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.SessionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.OtpServer;
import token.SeedToken;

/**
 * The activation SMS, the key exchange, the SMS reader and the mobile number update against the
 * server stand-in, started on the port the api_base_url setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {
    /**
     * The number in the 98 form the app sends; the screens take it typed as 09123456789.
     */
    private static final String MOBILE = "989123456789";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Application app;
    private OtpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = OtpServer.start(URI.create(app.getString(R.string.api_base_url)).getPort(), new PrintStream(printed, true));
        // Each test starts from a session holding only a password; stored later reads its key and
        // IV from this session.
        SeedToken session = new SeedToken();
        session.setPassword("Aa123456");
        SessionManager.getInstance().setSession(session);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until done (bounded: 250 rounds of 20 ms), for callbacks of other threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The wait is at most 250 × 20 ms = 5 s; if done never turns true the loop just ends, and
        // the caller's assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each poll pops the next start from this activity's shadow; the array carries it out of
        // the lambda.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The first group of regex in what the server stand-in printed to out; fails if it is not there. */
    static String printed(ByteArrayOutputStream out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out.toString());
        // find takes the first match in the whole log, so with several codes printed the earliest
        // wins; the failure message includes the log.
        assertTrue(regex + " in " + out, m.find());
        return m.group(1);
    }

    /** The SOTP setting name, decrypted under key(session) and the session IV. */
    public static String stored(String name, Function<SeedToken, String> key) {
        SeedToken s = SessionManager.getInstance().getSession();
        return AesCipherUtil.decryptAes(key.apply(s), RuntimeEnvironment.getApplication().getSharedPreferences("SOTP",
                Context.MODE_PRIVATE).getString(name, ""), new IvParameterSpec(s.getIv().getBytes()));
    }

    private SmsActivity smsActivity(String mobile) {
        // The permissions are granted before the activity is built, so it has them from creation.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mobileNo)).setText(mobile);
        activity.findViewById(R.id.sendsms_btn).performClick();
        return activity;
    }

    /** KeyExchangerActivity as SmsActivity opens it, after an SMS request for mobile to the server. */
    static KeyExchangerActivity keyExchanger(String mobile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SMS request goes to the server directly and synchronously, and the register code
        // from its reply fills the same extras SmsActivity passes.
        String registerCode = ApiClient.getClient(app).create(SmsService.class)
                .requestSms("{\"mobileNo\":\"" + mobile + "\"}").execute().body().getRegisterCode();
        Intent intent = new Intent(app, KeyExchangerActivity.class).putExtra("mobileNo", mobile)
                .putExtra("registerCode", registerCode);
        return Robolectric.buildActivity(KeyExchangerActivity.class, intent).setup().get();
    }

    private Intent confirm(KeyExchangerActivity activity, String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.code)).setText(code);
        activity.findViewById(R.id.confirm_btn).performClick();
        // Confirming triggers a server call, so the next screen is awaited through idleUntil.
        return nextActivity(activity);
    }

    @Test
    public void validNumberOpensKeyExchangeWithServerCodes() throws Exception {
        Intent next = nextActivity(smsActivity("09123456789"));
        assertEquals(KeyExchangerActivity.class.getName(), next.getComponent().getClassName());
        // The leading 0 of 09123456789 is replaced by 98, giving 989123456789.
        assertEquals(MOBILE, next.getStringExtra("mobileNo"));
        assertTrue(next.getStringExtra("registerCode").length() > 0);
        // expiryTime is carried as a string of epoch milliseconds that must lie in the future.
        assertTrue(Long.parseLong(next.getStringExtra("expiryTime")) > System.currentTimeMillis());
        printed(printed, "SMS to " + MOBILE + ": Security activation code (\\d{6})");
    }

    @Test
    public void refusedNumberSendsNothing() {
        // Ten digits, one short of a valid number: the send button stays enabled, nothing opens,
        // and the server prints nothing.
        SmsActivity activity = smsActivity("0912345678");
        assertTrue(activity.findViewById(R.id.sendsms_btn).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", printed.toString());
    }

    @Test
    public void printedCodeStoresServerKeyAndOpensOtpList() throws Exception {
        KeyExchangerActivity activity = keyExchanger(MOBILE);
        Intent next = confirm(activity, printed(printed, "activation code (\\d{6})"));
        assertEquals(FragmentPagerSupport.class.getName(), next.getComponent().getClassName());
        assertEquals(printed(printed, "Server key for device \\S+ \\(" + MOBILE + "\\): (\\S+)"),
                stored("SERVER_KEY", SeedToken::getKey));
        assertEquals(MOBILE, stored("MOBILE_NO", SeedToken::getKey));
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        KeyExchangerActivity activity = keyExchanger(MOBILE);
        // Any code but the printed one is wrong; 111111 is used only when the real code is 000000.
        String wrong = printed(printed, "activation code (\\d{6})").equals("000000") ? "111111" : "000000";
        // A wrong code sends the user back to SmsActivity with the server's BAD_CODE text as a
        // toast.
        assertEquals(SmsActivity.class.getName(), confirm(activity, wrong).getComponent().getClassName());
        assertEquals(OtpServer.BAD_CODE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingSmsFillsCode() throws Exception {
        KeyExchangerActivity activity = keyExchanger(MOBILE);
        // UTF-16BE gives two bytes per character, here 62 bytes for the 31 characters.
        byte[] text = "Security activation code 123456".getBytes(StandardCharsets.UTF_16BE);
        // SMS-DELIVER PDU from +989123456789, UCS-2 text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, 12, (byte) 0x91, (byte) 0x89, 0x19, 0x32, 0x54, 0x76, (byte) 0x98, 0, 8,
                0x62, 0x21, 0x21, 0x01, 0, 0, 0, (byte) text.length});
        // The header ends with the text length, 62 here, and the text follows it.
        pdu.write(text);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Broadcast receivers run on the main looper, so idling delivers the SMS before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the six digits are taken from the message text.
        assertEquals("123456", ((EditText) activity.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void askMobileSendsEncryptedDateAndStoresNewNumber() throws Exception {
        // Activation runs first, so a mobile number and server key are stored for the screen to
        // use.
        confirm(keyExchanger(MOBILE), printed(printed, "activation code (\\d{6})"));
        AskMobileNumberActivity activity = Robolectric.buildActivity(AskMobileNumberActivity.class).setup().get();
        EditText mobile = activity.findViewById(R.id.mobileNo);
        // The screen shows the stored 98 number in local 0 form.
        assertEquals("09123456789", mobile.getText().toString());
        mobile.setText("09350000000");
        activity.findViewById(R.id.ok_btn).performClick();
        assertEquals(FragmentPagerSupport.class.getName(), nextActivity(activity).getComponent().getClassName());
        // The new number is stored in 98 form once the server accepts it.
        assertEquals("989350000000", stored("MOBILE_NO", SeedToken::getKey));
        printed(printed, "Mobile of device \\S+ is now (989350000000)");
    }
}
