/*
 * Handles the delete button of a swiped card row by asking for confirmation. On yes, it removes
 * the card's stored tokens from TokenStore and drops the card from the shared list. It then either
 * rebuilds the list's adapter or, when no cards remain, swaps to the empty layout. On no, the
 * swiped row is reset. The activity, card list, RecyclerView and open listener all come from the
 * CardSwipeCallback it was created with.
 */
package net.dradalix.isc.sotp.activities.setting.cardList;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.IntCallback;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

import ui.SwipeAdapter;

class DeleteCardAction implements SwipeRevealCallback.ButtonClickListener {
    final CardSwipeCallback callback;
    final RecyclerView.ViewHolder viewHolder;

    DeleteCardAction(CardSwipeCallback callback, RecyclerView.ViewHolder viewHolder) {
        this.callback = callback;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onButtonClick(int position) {
        // position is the adapter position passed by the button, and the yes-button lambda
        // captures it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(callback.activity)
                .setTitle(R.string.attention)
                .setMessage(R.string.delete_summary)
                .setNegativeButton(R.string.no,
                        (dialog, which) -> restoreSwipedView(callback.recyclerView, viewHolder, dialog, which))
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> deleteCard(callback.cards, position, callback.openListener, callback.recyclerView, dialog, which));
        alertDialog.create().show();
    }

    private void deleteCard(List cards, int position, IntCallback openListener, RecyclerView recyclerView, DialogInterface dialog, int which) {
        TokenStore tokenStore = new TokenStore(callback.activity);
        // The cast requires each list element to be a TokenRecord.
        List<OtpUri> cardTokens = ((TokenRecord) cards.get(position)).getEntries();

        for (int i = 0; i < cardTokens.size(); i++) {
            // getUris is called again on each pass because removeAt shifts later indices. Each
            // token is matched by its URI string.
            int j = tokenStore.getUris().indexOf(cardTokens.get(i).toString());
            tokenStore.removeAt(j);
        }

        // Later cards shift down by one. Deleting position 0 of three cards leaves the other two
        // at positions 0 and 1.
        cards.remove(position);
        if (cards.isEmpty()) {
            // setContentView replaces the whole view tree, which drops the listener set in
            // onCreate, so the bar of the new layout gets its listener attached here.
            callback.activity.setContentView(R.layout.empty_list);

            BottomNavigationView navigationView = callback.activity.findViewById(R.id.bottom_navigation);
            navigationView.setItemIconTintList(null);
            navigationView.setOnItemSelectedListener(item -> {
                Intent intent = null;
                if (item.getItemId() == R.id.action_seed) {
                    intent = new Intent(callback.activity.getApplicationContext(), SeedGeneratorActivity.class);
                } else if (item.getItemId() == R.id.action_otp) {
                    intent = new Intent(callback.activity.getApplicationContext(), FragmentPagerSupport.class);
                } else if (item.getItemId() == R.id.action_setting) {
                    intent = new Intent(callback.activity.getApplicationContext(), SettingActivity.class);
                } else {
                    return true;
                }
                callback.activity.startActivity(intent);
                return true;
            });
        } else {
            // A fresh SwipeAdapter over the same list is stored in the activity, so later moves
            // and the OK button use it.
            SortableCardListActivity.setAdapter(callback.activity, new SwipeAdapter(openListener, cards));
            recyclerView.setAdapter(SortableCardListActivity.getAdapter(callback.activity));
            Snackbar sb = Snackbar.make(recyclerView, R.string.card_deleted, Snackbar.LENGTH_LONG);
            sb.setActionTextColor(Color.YELLOW);
            sb.show();
        }
    }

    private void restoreSwipedView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
        // Lets the swipe callback reset the row's view after the user declines.
        callback.clearView(recyclerView, viewHolder);
    }
}
