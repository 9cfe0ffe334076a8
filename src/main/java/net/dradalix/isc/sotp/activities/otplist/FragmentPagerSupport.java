/*
 * Shows the stored OTP tokens as horizontally swiped pages with a dot strip and a bottom
 * navigation bar, and sends the user to the seed generator whenever the list is empty. onCreate
 * builds the adapter and attaches to it both an image-saved broadcast receiver and a data
 * observer, and onDestroy removes both. The adapter is the shared state. onResume reloads it and
 * then checks for emptiness. The receiver and onPause only ask it to redraw, and the observer
 * reacts to those redraws only while the screen is resumed.
 */
package net.dradalix.isc.sotp.activities.otplist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;

import ui.DepthPageTransformer;
import ui.TokenPagerAdapter;

import base.BaseActivity;

public class FragmentPagerSupport extends BaseActivity {
    private TokenPagerAdapter adapter;
    private ImageSavedReceiver imageReceiver;
    private RecyclerView.AdapterDataObserver adapterObserver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.fragment_pager);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        adapter = new TokenPagerAdapter(this);
        imageReceiver = new ImageSavedReceiver();
        // Android 13 added the exported flag for runtime receivers, and RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering the image-saved action here. Older versions take the
        // two-argument form without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                imageReceiver,
                new IntentFilter("net.dradalix.isc.sotp.ACTION_IMAGE_SAVED"),
                Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(
                imageReceiver,
                new IntentFilter("net.dradalix.isc.sotp.ACTION_IMAGE_SAVED"));
        }
        final ViewPager2 pager = findViewById(R.id.pager);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        pager.setPageTransformer(new DepthPageTransformer());
        pager.setAdapter(adapter);
        // The mediator makes one tab per adapter page, and clearTabText blanks each one, so the
        // strip shows only the indicators, one per token.
        new TabLayoutMediator(findViewById(R.id.tabDots), pager, FragmentPagerSupport::clearTabText)
                .attach();
        // Prevent screenshots
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
                );

        // The observer gets every whole-set change notice the adapter sends, including those from
        // onPause and from ImageSavedReceiver.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Only a change while the screen is resumed: onResume checks by itself, and the
                // redraw on pause must not open the seed screen again.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    openSeedGeneratorIfEmpty();
                }
            }
        };
        adapter.registerAdapterDataObserver(adapterObserver);

        // The "index" extra chooses the starting page. Bundle.getInt returns 0 when the key is
        // absent, so an extras bundle without it opens the first page.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pager.setCurrentItem(extras.getInt("index"));
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setItemIconTintList(null);

        //Perform item selected listener
        bottomNavigationView.setOnItemSelectedListener(item -> handleNavigation(item));

    }

    /**
     * Maps a bottom-menu id to the screen to open. Choosing the OTP item starts a fresh instance
     * of this same activity. Unknown ids start nothing, but every path returns true, so the tapped
     * item is always shown as selected.
     */
    private boolean handleNavigation(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        if (id == R.id.action_seed) {
            intent = new Intent(FragmentPagerSupport.this, SeedGeneratorActivity.class);
        } else if (id == R.id.action_otp) {
            intent = new Intent(FragmentPagerSupport.this, FragmentPagerSupport.class);
        } else if (id == R.id.action_setting) {
            intent = new Intent(FragmentPagerSupport.this, SettingActivity.class);
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These undo the two registrations made in onCreate. If the receiver stayed registered, it
        // and the adapter would keep this destroyed activity reachable.
        adapter.unregisterAdapterDataObserver(adapterObserver);
        unregisterReceiver(imageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tokens are read again each time the screen returns, so tokens saved on another screen
        // show up. The empty check must come after this reload so it counts current data, not the
        // list from before the pause.
        adapter.reload(getApplicationContext());
        openSeedGeneratorIfEmpty();
    }

    /**
     * With zero tokens, the seed generator starts as the root of a new task and the existing task
     * is cleared. Back therefore cannot return to the empty list.
     */
    private void openSeedGeneratorIfEmpty() {
        if (adapter.getItemCount() == 0) {
            Intent intent = new Intent(this, SeedGeneratorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private static void clearTabText(TabLayout.Tab tab, int position) {
        tab.setText("");
    }

    /**
     * Any image-saved broadcast only forces a full redraw of the pages. The intent's content is
     * ignored.
     */
    private class ImageSavedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    }
}
