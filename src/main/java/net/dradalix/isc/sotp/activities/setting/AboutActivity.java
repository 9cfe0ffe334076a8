package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;

import base.BaseActivity;

public class AboutActivity extends BaseActivity {

    private void onVersionButtonClick(View view) {
        if (view.getId() == R.id.version_btn) {
            // Wraps this activity in a VersionActivity and starts its version check.
            new VersionActivity(this, false).checkVersion();
        }
    }

    /**
     * Maps a navigation item to its screen; returns true for every item, including unknown ones
     * that open nothing, so each selection counts as handled.
     */
    private boolean handleNavigationItem(MenuItem item) {
        Intent destinationIntent;
        int itemId = item.getItemId();
        if (itemId == R.id.action_seed) {
            destinationIntent = new Intent(this, SeedGeneratorActivity.class);
        } else if (itemId == R.id.action_otp) {
            destinationIntent = new Intent(this, FragmentPagerSupport.class);
        } else if (itemId == R.id.action_setting) {
            destinationIntent = new Intent(this, SettingActivity.class);
        } else {
            return true;
        }
        startActivity(destinationIntent);
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        //actionbar setting
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        //actionbar end
        TextView text;
        text = findViewById(R.id.version);
        text.setText(R.string.about_version);
        text = findViewById(R.id.release_date);
        text.setText(R.string.about_release_date);
        text = findViewById(R.id.corporation);
        text.setText(R.string.about_copyright);
        Button versionCheckButton = findViewById(R.id.version_btn);
        versionCheckButton.setOnClickListener(view -> onVersionButtonClick(view));

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // A null tint list keeps the icons in their own colours.
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnItemSelectedListener(item -> {
            return handleNavigationItem(item);
        });
    }

}
