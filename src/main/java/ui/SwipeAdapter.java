package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.manager.IntCallback;
import net.dradalix.isc.sotp.manager.TokenRecord;

/**
 * The card list's rows: masked card number and label. The list is kept, not copied, so moves
 * and removals made through the adapter or its owner act on both.
 */
public class SwipeAdapter extends RecyclerView.Adapter<SwipeAdapter.ViewHolder> {
    /**
     * Called with the row's current adapter position.
     */
    private final IntCallback onRowClick;
    private final List<TokenRecord> items;

    public SwipeAdapter(IntCallback onRowClick, List<TokenRecord> items) {
        this.onRowClick = onRowClick;
        this.items = items;
    }

    public List<TokenRecord> getItems() {
        return items;
    }

    /** Moves the card at from to to, shifting the cards between. */
    public void moveItem(int from, int to) {
        // The remove runs first, so to is read in the shortened list. Moving 0 to 2 in [a, b, c]
        // gives [b, c, a].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // Read at click time, because moves change a holder's position after binding. A row
            // with no adapter position calls nothing.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onRowClick.onResult(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TokenRecord card = items.get(position);
        // The name holds the card's first six digits and the issuer its last four.
        String name = card.getName();
        // The name needs at least six characters, or substring throws. Name 603799 with issuer
        // 1234 shows 6037-99**-****-1234.
        holder.number.setText(name.substring(0, 4) + "-" + name.substring(4, 6) + "**-****-" + card.getIssuer());
        String label = card.getCardLabel();
        // A label stored as the text "null" shows as empty.
        holder.label.setText("null".equals(label) ? "" : label);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.card_number);
            label = itemView.findViewById(R.id.card_label);
        }
    }
}
