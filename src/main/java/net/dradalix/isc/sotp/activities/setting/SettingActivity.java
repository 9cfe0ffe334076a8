/*
 * Lists the strings of the array_setting resource and opens a screen for the tapped row, chosen by
 * its position. The same bottom navigation bar as the other screens sits below the list, and back
 * leads to the OTP list.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.cardList.SortableCardListActivity;

import base.BaseActivity;

public class SettingActivity extends BaseActivity {
    /**
     * Both fields are assigned and read only inside onCreate.
     */
    private ListView list;
    private String[] listItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.setting);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        list = findViewById(R.id.listView);

        Resources res = getResources();
        listItem = res.getStringArray(R.array.array_setting);

        // simple_list_item_1 shows each string in its text1 view, one row per array entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent;
            // Rows are matched by index, so the array must keep this order: 0 card list, 1 change
            // password, 2 FAQ, 3 guidance, 4 about. A sixth or later row does nothing.
            if (position == 0) {
                intent = new Intent(SettingActivity.this, SortableCardListActivity.class);
            } else if (position == 1) {
                intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
            } else if (position == 2) {
                intent = new Intent(SettingActivity.this, FaqActivity.class);
            } else if (position == 3) {
                intent = new Intent(SettingActivity.this, GuidanceActivity.class);
            } else if (position == 4) {
                intent = new Intent(SettingActivity.this, AboutActivity.class);
            } else {
                return;
            }
            startActivity(intent);
        });
        BottomNavigationView navigationView = findViewById(R.id.bottom_navigation);
        navigationView.setItemIconTintList(null);
        // Returning true for every id marks the tapped item as selected, even when no screen is
        // started.
        navigationView.setOnItemSelectedListener(item -> {
            Intent intent;
            if (item.getItemId() == R.id.action_seed) {
                intent = new Intent(SettingActivity.this, SeedGeneratorActivity.class);
            } else if (item.getItemId() == R.id.action_otp) {
                intent = new Intent(SettingActivity.this, FragmentPagerSupport.class);
            } else if (item.getItemId() == R.id.action_setting) {
                // Choosing settings here starts another SettingActivity on top of this one.
                intent = new Intent(SettingActivity.this, SettingActivity.class);
            } else {
                return true;
            }
            startActivity(intent);
            return true;
        });
    }

    /**
     * Back skips the default handling. It opens FragmentPagerSupport and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(SettingActivity.this, FragmentPagerSupport.class);
        startActivity(mainIntent);
        finish();
    }
}
