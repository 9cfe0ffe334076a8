package net.dradalix.isc.sotp.activities.setting.cardList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag up or down to reorder rows; swipe a row left to reveal the buttons createButtons adds,
 * drawn behind the row. A tap on a revealed button calls its listener with the row's position;
 * any other tap puts the row back.
 */
public abstract class SwipeRevealCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * The width of one button in dp, converted to px once in the constructor.
     */
    private static final int BUTTON_WIDTH_DP = 80;

    private final int buttonWidth;
    private final float textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ActionButton> buttons = new ArrayList<>();
    /** The row being swiped, or shown with its buttons once the swipe is done. */
    private RecyclerView.ViewHolder swipeHolder;
    private boolean revealed;

    public SwipeRevealCallback(Context context) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, density 2.75 gives 80 × 2.75 = 220 px per button.
        buttonWidth = Math.round(BUTTON_WIDTH_DP * metrics.density);
        // The label text is 14sp, so it follows the user's font scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
    }

    /** Adds the buttons to reveal behind the given row, rightmost last. */
    public abstract void createButtons(RecyclerView.ViewHolder viewHolder, List<ActionButton> buttons);

    /** Attaches the drag and swipe handling and the taps on revealed buttons. */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Added before the ItemTouchHelper so a tap on a revealed row reaches the buttons first.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only ACTION_DOWN is checked; returning true takes the whole gesture, so neither
                // the row nor the ItemTouchHelper sees that tap.
                return e.getActionMasked() == MotionEvent.ACTION_DOWN && onTap(rv, e.getX(), e.getY());
            }
        });
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    private boolean onTap(RecyclerView recyclerView, float x, float y) {
        // With no row revealed, taps pass through to the rows and to dragging.
        if (!revealed || swipeHolder == null) {
            return false;
        }
        RecyclerView.ViewHolder holder = swipeHolder;
        // This is NO_POSITION once the row is being removed; a tap on a button is then taken but
        // nothing is called.
        int position = holder.getAdapterPosition();
        for (int i = 0; i < buttons.size(); i++) {
            if (buttonRect(holder.itemView, i, buttonWidth).contains(x, y)) {
                if (position != RecyclerView.NO_POSITION) {
                    buttons.get(i).listener.onButtonClick(position);
                }
                return true;
            }
        }
        // A tap anywhere other than a button closes the row and is still consumed, so it does not
        // also select the row under it.
        clearView(recyclerView, holder);
        return true;
    }

    /** The place of button i behind a row whose buttons are each width wide. */
    private RectF buttonRect(View itemView, int i, float width) {
        // Buttons are packed against the row's right edge and the last one is rightmost. With 2
        // buttons 220 wide and right edge 1080, button 0 spans 640–860 and button 1 spans
        // 860–1080.
        float left = itemView.getRight() - width * (buttons.size() - i);
        return new RectF(left, itemView.getTop(), left + width, itemView.getBottom());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // A new swipe on the row already tracked keeps its buttons. A swipe on another row
        // replaces the buttons, and the old row is put back by clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != swipeHolder) {
            swipeHolder = viewHolder;
            revealed = false;
            buttons.clear();
            createButtons(viewHolder, buttons);
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The row stays shifted by the buttons' width until a tap.
        revealed = viewHolder == swipeHolder;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // The getWidth check keeps the scaling from dividing by zero before the row is laid
            // out.
            if (viewHolder == swipeHolder && dX < 0 && itemView.getWidth() > 0) {
                // A full swipe moves the row by the width of all its buttons.
                dX = dX * buttons.size() * buttonWidth / itemView.getWidth();
                // Each button is drawn at its share of the uncovered width, so the buttons grow as
                // the row slides open.
                drawButtons(c, itemView, -dX / buttons.size());
            } else if (viewHolder != swipeHolder && !isCurrentlyActive) {
                // A row already put back stays in place while it is redrawn.
                dX = 0;
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, float width) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton button = buttons.get(i);
            RectF rect = buttonRect(itemView, i, width);
            paint.setColor(button.color);
            c.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            // Ascent is negative, so subtracting half of descent + ascent centres the text
            // vertically.
            c.drawText(button.text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    /** Puts a row back in place; for the revealed row this also hides its buttons. */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The callback clears the row's translation; the swipe state below is reset only for the
        // tracked row.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder == swipeHolder) {
            swipeHolder = null;
            revealed = false;
            buttons.clear();
            int position = viewHolder.getAdapterPosition();
            // Rebinding the row ends the swipe; during a layout the row is being dropped anyway.
            if (position != RecyclerView.NO_POSITION && !recyclerView.isComputingLayout()
                    && recyclerView.getAdapter() != null) {
                // RecyclerView throws if the adapter is notified while it computes a layout, hence
                // that check.
                recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    /** A button revealed behind a swiped row. */
    public static class ActionButton {
        final String text;
        final int color;
        final ButtonClickListener listener;

        /**
         * The colour is an ARGB int for Paint, not a resource id.
         */
        public ActionButton(String text, int color, ButtonClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    /** Called with the row's adapter position when its revealed button is tapped. */
    public interface ButtonClickListener {
        void onButtonClick(int position);
    }
}
