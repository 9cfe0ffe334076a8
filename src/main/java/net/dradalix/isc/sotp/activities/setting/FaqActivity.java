/*
 * Shows the bundled FAQ PDF with the shared bottom navigation, and sends Back to the settings
 * screen.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.joanzapata.pdfview.PDFView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;

import base.BaseActivity;

public class FaqActivity extends BaseActivity {

    /**
     * Opens the seed, OTP list or settings screen for the three known item ids. Any other id opens
     * nothing but still returns true, which marks the item selected.
     */
    private boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_seed: {
                intent = new Intent(FaqActivity.this, SeedGeneratorActivity.class);
                break;
            }
            case R.id.action_otp: {
                intent = new Intent(FaqActivity.this, FragmentPagerSupport.class);
                break;
            }
            case R.id.action_setting: {
                intent = new Intent(FaqActivity.this, SettingActivity.class);
                break;
            }
            default:
                return true;

        }
        startActivity(intent);
        return true;
    }

    /**
     * Back always reopens SettingActivity and finishes this screen, instead of returning to the
     * previous one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(FaqActivity.this, SettingActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());

        setContentView(R.layout.guidance);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        PDFView pdfView = findViewById(R.id.pdfView);
        // Reads FAQ.pdf from the app's assets folder, so the name must match the asset file
        // exactly.
        pdfView.fromAsset("FAQ.pdf")
                .b(true)
                .load();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setItemIconTintList(null);   /* DRAW ORIGINAL COLOR */
        bottomNavigationView.setOnItemSelectedListener(this::onNavigationItemSelected);

    }
}
