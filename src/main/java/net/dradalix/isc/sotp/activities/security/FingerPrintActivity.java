/*
 * Shows a fingerprint screen, with a password field only when no value is stored under
 * FINGER_PRINT_PASSWORD in the SOTP preferences. On Android M and later it checks the sensor, the
 * permission, enrolled fingerprints and a secure lock screen, reporting problems in one status
 * text. It then creates a FingerPrintHelper that is told whether a password still has to be set.
 * The cancel button opens LoginActivity.
 */
package net.dradalix.isc.sotp.activities.security;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dradalix.isc.sotp.R;
import base.SecureActivity;

public class FingerPrintActivity extends SecureActivity implements View.OnClickListener {
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private TextView statusText;
    private boolean passwordNotSet;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint);
        if (TextUtils.isEmpty(getSharedPreferences("SOTP", Context.MODE_PRIVATE).getString("FINGER_PRINT_PASSWORD", ""))) {
            passwordField = findViewById(R.id.fingerprint_password);
            passwordField.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fingerprint_password).setVisibility(View.GONE);

        }
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        // Below M the fingerprint services are never fetched, no status is shown and no helper is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            statusText = findViewById(R.id.textview);

            // All checks write to the same status text, so when several fail only the last failing
            // one stays visible. Only a non-secure lock screen stops setup; the others still let
            // the helper be created.
            if (!fingerprintManager.isHardwareDetected()) {
                statusText.setText(R.string.error_finger_print_sensor);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                statusText.setText(R.string.error_finger_print_permission);
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                statusText.setText(R.string.error_finger_print_register);
            }
            if (!keyguardManager.isKeyguardSecure()) {
                statusText.setText(R.string.error_lock_screen);
                return;
            }
            String prefPass = getSharedPreferences("SOTP", Context.MODE_PRIVATE).getString("FINGER_PRINT_PASSWORD", "");
            // This is the same empty check that decides the password field's visibility, so the
            // helper needs a password exactly when that field is shown.
            passwordNotSet = TextUtils.isEmpty(prefPass);
            FingerPrintHelper helper = new FingerPrintHelper(this);
            helper.setActivity(this);
            helper.setNeedsPassword(passwordNotSet);

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancel_btn:
                startActivity(new Intent(this, LoginActivity.class));
                break;
        }

    }
}
