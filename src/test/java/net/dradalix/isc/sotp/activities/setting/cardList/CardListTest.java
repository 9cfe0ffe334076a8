/*
 * Robolectric tests of the card list and the label editor over a logged-in TokenStore holding
 * three tokens, two on card A and one on card B. The list is driven by clicks, by a direct adapter
 * move and by synthetic touch swipes that reveal a row's edit and delete buttons. The editor is
 * driven by typing into its label fields. Results are read back from the store's card map and from
 * the activity each screen starts next.
 */
package net.dradalix.isc.sotp.activities.setting.cardList;

import static net.dradalix.isc.sotp.activities.otplist.OtpListTest.FIRST;
import static net.dradalix.isc.sotp.activities.otplist.OtpListTest.SECOND;
import static net.dradalix.isc.sotp.activities.otplist.OtpListTest.next;
import static net.dradalix.isc.sotp.activities.otplist.OtpListTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.otplist.OtpListTest;
import net.dradalix.isc.sotp.activities.setting.EditCardLabelActivity;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

/** The card list, and editing a card's label. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    /**
     * Card map keys: each card's leading six and trailing four numbers joined.
     */
    private static final String A = "6037991234", B = "6104335678";
    private final Application app = RuntimeEnvironment.getApplication();
    private TokenStore store;

    @Before
    public void setUp() throws Exception {
        // The login helper comes from OtpListTest and yields the store the screens read.
        store = OtpListTest.login(app);
        // The first two tokens share 603799/1234 and so form card A; the third, saved with an
        // empty card label, is card B.
        store.save(new OtpUri(uri(FIRST, "603799", "1234", "a")));
        store.save(new OtpUri(uri(SECOND, "603799", "1234", "a")));
        store.save(new OtpUri(uri(FIRST, "610433", "5678", "")));
    }

    private static void idle() {
        // Advances the main looper by one second so posted work and row animations finish before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(RecyclerView rv, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        rv.dispatchTouchEvent(event);
        // Recycling hands the event back to the pool once it has been dispatched.
        event.recycle();
        // The short sleep makes each following event carry a later time.
        SystemClock.sleep(10);
    }

    /** Swipes the first row left to reveal its buttons. */
    private static void swipe(RecyclerView rv) {
        // Touches start 5 px in from the right edge, at the vertical middle of the first row.
        float y = rv.getChildAt(0).getHeight() / 2f, x = rv.getWidth() - 5;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        // A short move comes before the long drag to the left edge; the closing idle lets the row
        // settle open.
        touch(rv, MotionEvent.ACTION_MOVE, x - 40, y);
        touch(rv, MotionEvent.ACTION_MOVE, 5, y);
        touch(rv, MotionEvent.ACTION_UP, 5, y);
        idle();
    }

    /** Taps a revealed button of the first row: 0 edit, 1 delete. */
    private static void tap(RecyclerView rv, int button) {
        // Each revealed button is 80 dp wide, converted to pixels here; the two sit against the
        // right edge, with edit to the left of delete.
        float width = 80 * rv.getResources().getDisplayMetrics().density;
        // x is the centre of the chosen button: with density 1 and a 320 px list, edit (0) gives
        // 320 - 160 + 40 = 200 and delete (1) gives 320 - 80 + 40 = 280.
        float y = rv.getChildAt(0).getHeight() / 2f, x = rv.getWidth() - width * (2 - button) + width / 2;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * Confirms the latest dialog with its positive button, then idles so the result takes effect.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void reorderIsSavedByOkAndARowOpensItsCard() {
        SortableCardListActivity activity = Robolectric.buildActivity(SortableCardListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        idle();
        // Clicking the row at position 1 must open FragmentPagerSupport with that position as
        // "index".
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentPagerSupport.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index", -1));

        // B comes before A in the card map even though A's tokens were saved first.
        assertEquals(Arrays.asList(B, A), new ArrayList<>(store.getCardMap().keySet()));
        // moveItem changes only the adapter; the store takes the new order when OK is clicked.
        SortableCardListActivity.getAdapter(activity).moveItem(0, 1);
        activity.findViewById(R.id.ok_btn).performClick();
        assertEquals(Arrays.asList(A, B), new ArrayList<>(store.getCardMap().keySet()));
        // Reordering moves whole cards, so all three tokens remain.
        assertEquals(3, store.size());
        // next(...) gives the class name of the activity started next.
        assertEquals(SettingActivity.class.getName(), next(activity));
    }

    @Test
    public void swipeRevealsEditAndDelete() {
        SortableCardListActivity activity = Robolectric.buildActivity(SortableCardListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.recycler_view);
        idle();
        swipe(rv);
        // The first row is card B, so its edit button opens EditCardLabelActivity with B's record,
        // whose name is its leading numbers.
        tap(rv, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditCardLabelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("610433", ((TokenRecord) intent.getSerializableExtra("card")).getName());

        // The buttons are still revealed from the first swipe, so delete is tapped without swiping
        // again.
        tap(rv, 1);
        answerYes();
        // Deleting B leaves only A, both in the store and as a single row in the adapter.
        assertEquals(Arrays.asList(A), new ArrayList<>(store.getCardMap().keySet()));
        assertEquals(1, rv.getAdapter().getItemCount());

        swipe(rv);
        tap(rv, 1);
        answerYes();
        // Deleting A removes both of its tokens, leaving the store empty; the recycler view is
        // then no longer found in the layout.
        assertEquals(0, store.size());
        assertNull(activity.findViewById(R.id.recycler_view));
    }

    private EditCardLabelActivity edit(String key) {
        // The editor receives the card's TokenRecord as the "card" extra.
        Intent intent = new Intent(app, EditCardLabelActivity.class).putExtra("card", store.getCardMap().get(key));
        return Robolectric.buildActivity(EditCardLabelActivity.class, intent).setup().get();
    }

    private static String save(EditCardLabelActivity activity, int field, String label) {
        ((EditText) activity.findViewById(field)).setText(label);
        activity.findViewById(R.id.save_btn).performClick();
        // Null when the save starts no activity.
        return next(activity);
    }

    @Test
    public void labelsAreSavedOnEveryTokenOfTheCard() {
        // B has no card label yet, so its label is typed into the card_label field.
        assertEquals(FragmentPagerSupport.class.getName(), save(edit(B), R.id.card_label, "Home"));
        assertEquals("Home", store.getCardMap().get(B).getCardLabel());

        EditCardLabelActivity activity = edit(A);
        // A already has a label, so the editor shows has_label and takes the new label in
        // new_label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.has_label).getVisibility());
        assertEquals(FragmentPagerSupport.class.getName(), save(activity, R.id.new_label, "Work"));
        for (Object token : store.getCardMap().get(A).getEntries()) {
            // The label is written into every token's URI, with another parameter following it.
            assertTrue(token.toString().contains("&cardLabel=Work&"));
        }

        // A 21-character label is refused: nothing is started, and A keeps "Work".
        assertNull(save(edit(A), R.id.new_label, "123456789012345678901"));
        assertEquals("Work", store.getCardMap().get(A).getCardLabel());
    }
}
