package ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

/**
 * One OtpFragment page per stored card, in the store's card order.
 */
public class TokenPagerAdapter extends FragmentStateAdapter {
    private final List<TokenRecord> cards = new ArrayList<>();
    private final List<Long> ids = new ArrayList<>();

    public TokenPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        // Loaded at once so that a page index given to the pager before onResume can be shown.
        load(activity);
    }

    /**
     * Re-reads the cards from the store and redraws the pages.
     */
    public void reload(Context context) {
        load(context);
        notifyDataSetChanged();
    }

    private void load(Context context) {
        // Both lists are cleared together so that cards and ids stay index for index.
        cards.clear();
        ids.clear();
        // Pages follow the iteration order of the map's values.
        cards.addAll(new TokenStore(context).getCardMap().values());
        for (TokenRecord card : cards) {
            // A card whose label or entries changed gets a new id, so its page is made again.
            StringBuilder key = new StringBuilder(card.getName() + "|" + card.getIssuer() + "|" + card.getCardLabel());
            for (Object entry : card.getEntries()) {
                key.append('|').append(entry);
            }
            // The int hash is widened to long. Equal keys always give equal ids, so an unchanged
            // card keeps its page.
            ids.add((long) key.toString().hashCode());
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return OtpFragment.newInstance(cards.get(position));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        // FragmentStateAdapter uses this to find saved pages whose id is no longer held, and
        // removes them.
        return ids.contains(itemId);
    }
}
