/*
 * Shows the bundled help.pdf asset in a PDF view and offers a bottom navigation bar that starts
 * the seed generator, OTP list or settings screens. Back always returns to settings.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.joanzapata.pdfview.PDFView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;

import base.BaseActivity;

public class GuidanceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the launch intent through onNewIntent, so it gets the same handling as an intent
        // delivered later.
        onNewIntent(getIntent());
        setContentView(R.layout.guidance);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromAsset("help.pdf")
                .b(true)
                .load();

        BottomNavigationView navigationView = findViewById(R.id.bottom_navigation);
        // A null tint list draws the menu icons in their own colors instead of one shared tint.
        navigationView.setItemIconTintList(null);
        // The listener returns true for every id, so the tapped item is marked selected. An
        // unknown id starts nothing.
        navigationView.setOnItemSelectedListener(item -> {
            Intent intent;
            if (item.getItemId() == R.id.action_seed) {
                intent = new Intent(GuidanceActivity.this, SeedGeneratorActivity.class);
            } else if (item.getItemId() == R.id.action_otp) {
                intent = new Intent(GuidanceActivity.this, FragmentPagerSupport.class);
            } else if (item.getItemId() == R.id.action_setting) {
                intent = new Intent(GuidanceActivity.this, SettingActivity.class);
            } else {
                return true;
            }
            startActivity(intent);
            return true;
        });
    }

    /**
     * Back skips the default handling. It starts SettingActivity and finishes this screen, so the
     * user lands in settings whatever screen opened this one.
     */
    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(GuidanceActivity.this, SettingActivity.class);
        startActivity(mainIntent);
        finish();
    }
}
