/*
 * Provides the swipe-to-reveal behavior for the card list. Dragging a row moves it in the
 * activity's adapter. Each swiped row gets two buttons: edit, which opens EditCardLabelActivity
 * for that card, and delete, which is handled by DeleteCardAction.
 */
package net.dradalix.isc.sotp.activities.setting.cardList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.List;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.setting.EditCardLabelActivity;
import net.dradalix.isc.sotp.manager.IntCallback;

class CardSwipeCallback extends SwipeRevealCallback {
    final SortableCardListActivity activity;
    /**
     * The same list the activity built its adapter from, so deletions and button positions all
     * refer to one list.
     */
    final List cards;
    final RecyclerView recyclerView;
    final IntCallback openListener;

    CardSwipeCallback(SortableCardListActivity activity, Context context, List cards, RecyclerView recyclerView, IntCallback openListener) {
        super(context);
        this.activity = activity;
        this.cards = cards;
        this.recyclerView = recyclerView;
        this.openListener = openListener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reads the adapter through the activity on each move, so this still works after
        // DeleteCardAction installs a new adapter. Returning true accepts the move.
        SortableCardListActivity.getAdapter(activity).moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void createButtons(RecyclerView.ViewHolder viewHolder, List buttons) {
        ActionButton editButton = new ActionButton(activity.getString(R.string.edit_name),
                Color.parseColor("#0D47A1"), pos -> {

            Intent intent = new Intent(activity.getApplicationContext(), EditCardLabelActivity.class);
            // The card is sent as a Serializable extra named card, so the list element must be
            // serializable or the cast fails.
            intent.putExtra("card", (Serializable) cards.get(pos));
            activity.startActivity(intent);
        });
        buttons.add(editButton);

        ActionButton deleteButton = new ActionButton(activity.getString(R.string.delete),
                Color.parseColor("#FF3C30"), new DeleteCardAction(this, viewHolder));
        buttons.add(deleteButton);
    }


}
