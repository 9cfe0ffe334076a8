/*
 * Lets the user reorder and delete OTP cards. On create, it loads the cards from TokenStore in the
 * card map's order and shows them in a RecyclerView. Swipe and drag behavior for that view comes
 * from CardSwipeCallback. With no tokens, an empty layout is shown instead. CardSwipeCallback and
 * DeleteCardAction share the card list and reach the adapter field through getAdapter and
 * setAdapter. Pressing OK writes the adapter's current order back to TokenStore by clearing it and
 * saving every entry again.
 */
package net.dradalix.isc.sotp.activities.setting.cardList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import logging.ErrorLogger;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.IntCallback;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

import base.BaseActivity;

import ui.SwipeAdapter;

public class SortableCardListActivity extends BaseActivity implements View.OnClickListener {

    private TokenStore tokenStore;
    /**
     * Stays null when the store was empty at create time. DeleteCardAction may replace it after a
     * deletion.
     */
    private SwipeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        Context ctx = getApplicationContext();

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        tokenStore = new TokenStore(ctx);
        // An empty store gives the empty_list layout with no RecyclerView or OK button, so onClick
        // is never registered.
        if (tokenStore.size() == 0) {
            setContentView(R.layout.empty_list);
        } else {
            LinkedHashMap<String, TokenRecord> cardMap = tokenStore.getCardMap();

            List<TokenRecord> cards = new ArrayList<>();
            // LinkedHashMap iterates in insertion order, so the cards keep the order the store's
            // map gives them.
            for (Map.Entry<String, TokenRecord> cardEntry : cardMap.entrySet()) {
                cards.add(cardEntry.getValue());
            }
            setContentView(R.layout.card_list);

            // setup RecyclerView
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

            findViewById(R.id.ok_btn).setOnClickListener(this);

            // Tapping a card opens the OTP list at that card's position.
            IntCallback openListener = this::openOtpListAt;
            adapter = new SwipeAdapter(openListener, cards);
            recyclerView.setAdapter(adapter);

            CardSwipeCallback swipeCallback =
                    new CardSwipeCallback(this,
                            this, cards, recyclerView, openListener);
            swipeCallback.attachToRecyclerView(recyclerView);
        }
        // This runs for both layouts, so empty_list and card_list each need a bottom_navigation
        // view.
        BottomNavigationView navigationView = findViewById(R.id.bottom_navigation);
        navigationView.setItemIconTintList(null);
        navigationView.setOnItemSelectedListener(item -> {
            Intent intent;
            if (item.getItemId() == R.id.action_seed) {
                intent = new Intent(SortableCardListActivity.this, SeedGeneratorActivity.class);
            } else if (item.getItemId() == R.id.action_otp) {
                intent = new Intent(SortableCardListActivity.this, FragmentPagerSupport.class);
            } else if (item.getItemId() == R.id.action_setting) {
                intent = new Intent(SortableCardListActivity.this, SettingActivity.class);
            } else {
                return true;
            }
            startActivity(intent);
            return true;
        });
    }

    /**
     * Back opens SettingActivity and finishes this screen without saving a new order.
     */
    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(SortableCardListActivity.this, SettingActivity.class);
        startActivity(mainIntent);
        finish();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_btn) {
            // collect uris in the new order
            List<TokenRecord> orderedCards = adapter.getItems();
            // The list is saved in reverse, so cards shown as A, B, C are written as C, B, A.
            Collections.reverse(orderedCards);

            // clear old uris
            tokenStore.clear();
            // The store is cleared just above, so an entry that fails to parse here is not saved
            // again.
            for (int i = 0; i < orderedCards.size(); i++) {

                TokenRecord card = orderedCards.get(i);
                List<OtpUri> cardTokens = card.getEntries();
                for (int j = 0; j < cardTokens.size(); j++) {
                    try {
                        // Each entry is parsed again from its URI string into a new OtpUri before
                        // saving.
                        OtpUri newUri = new OtpUri(cardTokens.get(j).toString());
                        tokenStore.save(newUri);
                    } catch (OtpUri.InvalidTokenUriException e) {
                        // The logged index is the card's position in the reversed list.
                        ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity.Index:%s", i);
                    }
                }
            }
        }
        // This runs for any click, after the save, and leaves this activity on the back stack.
        startActivity(new Intent(SortableCardListActivity.this, SettingActivity.class));
    }

    private void openOtpListAt(int position) {
        Intent intent = new Intent(SortableCardListActivity.this, FragmentPagerSupport.class);
        // The adapter position travels as the index extra.
        intent.putExtra("index", position);
        startActivity(intent);
    }

    /**
     * Package-level accessors that let CardSwipeCallback and DeleteCardAction read and replace
     * this activity's adapter.
     */
    static SwipeAdapter getAdapter(SortableCardListActivity activity) {
        return activity.adapter;
    }

    static void setAdapter(SortableCardListActivity activity, SwipeAdapter adapter) {
        activity.adapter = adapter;
    }
}
