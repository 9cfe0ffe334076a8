/*
 * Shows a live camera barcode scanner inside the layout's content frame and sends the first
 * decoded text to SeedGeneratorActivity. onCreate builds the scanner view and asks for camera
 * permission under request code 201. onResume registers this activity as the result handler and
 * starts the camera, and onPause stops it, so scanning runs only while the screen is in the
 * foreground. A decoded result, a denied permission or the back button each lead to
 * SeedGeneratorActivity, while the bottom bar can open the seed, OTP list or settings screens.
 */
package net.dradalix.isc.sotp.activities.add;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import base.BaseActivity;

public class ScanBarcodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Created once in onCreate and reused across every pause and resume; onResume and onPause
     * dereference it, so they rely on onCreate having set it.
     */
    private ZXingScannerView scanner;

    private void requestCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The request is made only when the permission is missing, and its answer comes back to
        // onRequestPermissionsResult under the same code 201.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 201);
        } else {
            Toast.makeText(this, "Permission already granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true for every item, so the bar shows any tapped item as selected, even one matching
     * none of the three ids, for which nothing is started.
     */
    private boolean navigateTo(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.action_seed) {
            intent = new Intent(this, SeedGeneratorActivity.class);
        } else if (itemId == R.id.action_otp) {
            intent = new Intent(this, FragmentPagerSupport.class);
        } else if (itemId == R.id.action_setting) {
            intent = new Intent(this, SettingActivity.class);
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        Intent i = new Intent(ScanBarcodeActivity.this, SeedGeneratorActivity.class);
        // The raw decoded text goes under the "barCode" extra, which SeedGeneratorActivity reads
        // in onCreate and checks against its eight-character ATM code pattern.
        i.putExtra("barCode", barcode);
        startActivityForResult(i, 101);
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SeedGeneratorActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.zxing_scanner);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        ZXingScannerView scannerView = new ZXingScannerView(this);
        this.scanner = scannerView;
        contentFrame.addView(scannerView);
        requestCameraPermission();
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnItemSelectedListener(this::navigateTo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here releases the camera whenever the screen leaves the foreground; onResume
        // opens it again.
        this.scanner.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // An empty result array is treated like a grant, with no message and no navigation;
            // only an explicit denial sends the user to manual entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "You need camera permission to continue", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(ScanBarcodeActivity.this, SeedGeneratorActivity.class);
                startActivity(i);
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.scanner.setResultHandler(this);
        this.scanner.startCamera();
    }
}
