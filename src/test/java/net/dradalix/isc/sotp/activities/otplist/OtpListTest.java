/*
 * Tests the OTP pager with its card page, the rounded code chip, the bank lookup by card prefix,
 * and the settings list with the bottom navigation. It also holds helpers other test classes use:
 * uri builds a token URI, login sets a session and empties the store, and next returns the last
 * screen an activity started. setUp logs in before each test so the store can be read and written.
 */
package net.dradalix.isc.sotp.activities.otplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bank.BankBin;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.setting.AboutActivity;
import net.dradalix.isc.sotp.activities.setting.ChangePasswordActivity;
import net.dradalix.isc.sotp.activities.setting.FaqActivity;
import net.dradalix.isc.sotp.activities.setting.GuidanceActivity;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.activities.setting.cardList.SortableCardListActivity;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenStore;
import token.SeedToken;
import ui.RoundedBackgroundSpan;

/** The OTP list, and the settings menu and bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class OtpListTest {
    /**
     * The two password types; a card with both shares one page, where a button switches between
     * them.
     */
    public static final String FIRST = "رمز اول", SECOND = "رمز دوم";
    private final Application app = RuntimeEnvironment.getApplication();
    private TokenStore store;

    /** A token URI as SeedGeneratorActivity builds it. */
    public static String uri(String type, String six, String four, String label) {
        // FIRST tokens get 6 digits showing 4, SECOND tokens 7 digits showing all 7.
        boolean first = type.equals(FIRST);
        return "otpauth://totp/" + type + "*" + six + "***" + four + "?secret=JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI"
                + "&issuer=ISC&algorithm=SHA256&digits=" + (first ? "6" : "7") + "&period=60&cardLabel=" + label
                + "&otpShowLength=" + (first ? "4" : "7");
    }

    /** A session as LoginActivity sets it and an empty store. */
    public static TokenStore login(Application app) {
        // The session manager is initialised before a session is set on it.
        SessionManager.init(app);
        SeedToken session = new SeedToken();
        session.setPassword("Passw0rd!");
        session.setDeviceKey("ABCDEFGHIJKLMNOP");
        SessionManager.getInstance().setSession(session);
        TokenStore store = new TokenStore(app);
        // The store keeps data between tests, so it is emptied here.
        store.clear();
        return store;
    }

    @Before
    public void setUp() {
        store = login(app);
    }

    private static void idle() {
        // Advancing the clock 50 ms also runs work posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String reversed(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /** The class name of the screen the activity started last. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started since the last call.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void pagesShowEachCardAndItsPasswords() throws Exception {
        // The expected codes come from the real clock: start at least 10 s before a 60 s window ends.
        long intoWindow = System.currentTimeMillis() % 60000;
        if (intoWindow > 50000)
            Thread.sleep(60000 - intoWindow);
        // Three tokens on two cards: one card with one type, and one card with both types, give 2
        // pages.
        store.save(new OtpUri(uri(FIRST, "610433", "5678", "")));
        store.save(new OtpUri(uri(FIRST, "603799", "1234", "Home")));
        store.save(new OtpUri(uri(SECOND, "603799", "1234", "Home")));
        FragmentPagerSupport activity = Robolectric.buildActivity(FragmentPagerSupport.class).setup().get();
        idle();
        ViewPager2 pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getItemCount());

        // FragmentStateAdapter tags each page's fragment "f" followed by its item id.
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("f" + pager.getAdapter().getItemId(0)).requireView();
        assertEquals(app.getColor(R.color.bank_melli),
                ((ColorDrawable) page.findViewById(R.id.card_view_layout).getBackground()).getColor());
        TextView number = page.findViewById(R.id.card_number);
        // The number is shown in groups of four with the middle digits masked as X.
        assertEquals("6037  99XX  XXXX  1234", number.getText().toString());
        assertEquals(BankBin.MELLI.getTextColor(), number.getCurrentTextColor());
        assertEquals("Home", ((TextView) page.<TextView>findViewById(R.id.card_label)).getText().toString());

        // The first password shows its 3rd to 6th digits reversed; copy takes them in order.
        String first = new OtpUri(uri(FIRST, "603799", "1234", "Home")).getToken().getCode().substring(2, 6);
        TextView code = page.findViewById(R.id.code);
        // The view shows digits in reverse with non-breaking spaces between them, which are
        // dropped before comparing.
        assertEquals(reversed(first), code.getText().toString().replace("\u00a0", ""));
        page.findViewById(R.id.copy_token).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copying puts the digits on the clipboard in their real order.
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.findViewById(R.id.hide_token).performClick();
        assertEquals(View.GONE, code.getVisibility());
        page.findViewById(R.id.hide_token).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());

        // The second password shows all of its otpShowLength (7) digits reversed.
        page.findViewById(R.id.pass2).performClick();
        // Idle so the page redraws with the SECOND token's code.
        idle();
        String second = new OtpUri(uri(SECOND, "603799", "1234", "Home")).getToken().getCode();
        assertEquals(reversed(second), code.getText().toString().replace("\u00a0", ""));

        // Deleting removes the token on show, now SECOND, and then opens the seed screen.
        page.findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Three tokens less the deleted one leave 2.
        assertEquals(2, store.size());
        assertFalse(store.getTokens().contains(SECOND + "*603799***1234"));
        assertEquals(SeedGeneratorActivity.class.getName(), next(activity));
    }

    @Test
    public void emptyStoreOpensSeedGenerator() throws Exception {
        FragmentPagerSupport activity = Robolectric.buildActivity(FragmentPagerSupport.class).setup().get();
        // With no cards, the list opens the seed generator at once.
        assertEquals(SeedGeneratorActivity.class.getName(), next(activity));
    }

    @Test
    public void codeChipDrawsItsDigitBetweenItsTopAndBottom() {
        float[] baseline = new float[1];
        // The canvas only records the y the span draws its text at.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                baseline[0] = y;
            }
        };
        // The second line of a taller view: 100 to 150 px, well above the middle of the canvas.
        new RoundedBackgroundSpan(Color.BLUE, Color.WHITE).draw(canvas, "7", 0, 1, 0, 100, 140, 150, new Paint());
        // The baseline must lie inside the line's top (100) and bottom (150), not near the canvas
        // middle.
        assertTrue(baseline[0] > 100 && baseline[0] < 150);
    }

    @Test
    public void unknownBinGetsTheDefaultBank() {
        assertEquals(BankBin.MELLAT, BankBin.getBankBinEnumByNumber("991975"));
        // A prefix matching no known bank gives UNKNOWN.
        assertEquals(BankBin.UNKNOWN, BankBin.getBankBinEnumByNumber("123456"));
    }

    @Test
    public void settingEntriesAndBottomTabsOpenTheirScreens() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The settings entries in their list order, each with the screen it opens.
        Class<?>[] entries = {SortableCardListActivity.class, ChangePasswordActivity.class, FaqActivity.class,
                GuidanceActivity.class, AboutActivity.class};
        assertEquals(entries.length, list.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            // The row view is built for each item so the click reaches the list's listener.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals(entries[i].getName(), next(activity));
        }
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        int[] tabs = {R.id.action_seed, R.id.action_otp, R.id.action_setting};
        Class<?>[] screens = {SeedGeneratorActivity.class, FragmentPagerSupport.class, SettingActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            // Each tab starts its screen, including the settings tab from the settings screen
            // itself.
            bar.setSelectedItemId(tabs[i]);
            assertEquals(screens[i].getName(), next(activity));
        }
    }
}
