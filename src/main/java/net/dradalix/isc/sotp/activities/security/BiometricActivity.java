/*
 * Checks the typed password against a stored SHA-256 hash. If it matches and the device can do
 * biometrics, it puts the password into a new session and starts biometric authentication. A
 * static failed-attempt counter in AppDataCleaner is shared across screens: a wrong password or a
 * failed form check adds one, and a fourth failure wipes app data and opens registration. A
 * matching password resets the counter to zero. Back opens LoginActivity instead of closing this
 * screen.
 */
package net.dradalix.isc.sotp.activities.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;
import java.util.Objects;

import token.SeedToken;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.manager.AppDataCleaner;
import net.dradalix.isc.sotp.manager.BiometricAuthManager;
import net.dradalix.isc.sotp.manager.FetchDateTask;
import net.dradalix.isc.sotp.manager.SessionManager;

/**
 * It gets the password and performs authentication based on biometric capabilities of the device.
 */

public class BiometricActivity
        extends base.SecureActivity
        implements Validator.ValidationListener, View.OnClickListener {

    Validator validator;
    /**
     * The Password rule requires at least eight characters, and NotEmpty reports a blank field
     * separately.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Password(min = 8, messageResId = R.string.validation_PasswordNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.register_finger_print);

        validator = new Validator(this);
        validator.setValidationListener(this);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        pin = findViewById(R.id.pin);
        Button fingerPrintBtn = findViewById(R.id.fingerprint_btn);
        fingerPrintBtn.setOnClickListener(this);
        // The date fetch starts on every creation of this screen. Its result is not read here.
        new FetchDateTask(this).execute();

    }

    @Override
    public void onBackPressed() {
        // LoginActivity is started on top without finish(), so this screen stays in the back
        // stack.
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fingerprint_btn) {
            validator.validate();
        }
    }

    /**
     * Only BIOMETRIC_SUCCESS counts as available. The three listed errors each show their own
     * message, and any other code returns false with no message.
     */
    private boolean isBiometricAvailable() {

        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager
                    .BIOMETRIC_SUCCESS:
                return true;

            case BiometricManager
                    .BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Toast.makeText(this, R.string.error_finger_print_sensor_unavailable,
                        Toast.LENGTH_LONG).show();
                return false;

            case BiometricManager
                    .BIOMETRIC_ERROR_NONE_ENROLLED:
                Toast.makeText(this, R.string.error_finger_print_register, Toast.LENGTH_LONG).show();
                return false;
            case BiometricManager
                    .BIOMETRIC_ERROR_NO_HARDWARE:
                Toast.makeText(this, R.string.error_finger_print_sensor, Toast.LENGTH_LONG).show();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onValidationSucceeded() {
        // The saved value is the lowercase hex of SHA-256. When no hash was saved, the empty
        // default can never equal a 64-character digest, so every password is rejected.
        String hashPinCode = getSharedPreferences("SOTP", Context.MODE_PRIVATE).
                getString("SHA256_PASSWORD", "");

        // DigestUtils.sha256(String) hashes the UTF-8 bytes, and encodeHex gives lowercase,
        // matching the stored form.
        String inputPin = String.valueOf(Hex.encodeHex(DigestUtils.sha256(pin.getText().toString())));
        if (TextUtils.equals(inputPin, hashPinCode)) {
            AppDataCleaner.setFailedAttempts(0);
            // The right password without a usable sensor is no failed attempt: only the sensor's
            // message is shown.
            if (!isBiometricAvailable()) {
                return;
            }

            // The plain password goes into a fresh SeedToken that replaces any earlier session.
            // This happens before the version check, so it stays set even where authentication
            // cannot start.
            SeedToken seedToken = new SeedToken();
            seedToken.setPassword(pin.getText().toString());
            SessionManager.getInstance().setSession(seedToken);


            BiometricAuthManager biometricAuthManager = new BiometricAuthManager(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The argument is passed through to BiometricAuthManager, which this code uses
                // only on M and newer.
                biometricAuthManager.authenticate(true);
            } else {
                Toast.makeText(this, R.string.error_finger_print_sdk, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.validation_PasswordNotValid, Toast.LENGTH_LONG).show();
            // The counter is checked after the increment. From 3 it becomes 4, which is above 3,
            // so the fourth consecutive failure clears all data and opens registration.
            AppDataCleaner.incrementFailedAttempts();
            if (AppDataCleaner.failedAttempts > 3) {
                AppDataCleaner.clearAppData(this);
                startActivity(new Intent(BiometricActivity.this, RegisterActivity.class));
            }

        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
        // Form failures, such as a password under eight characters, count toward the same limit as
        // a wrong password.
        AppDataCleaner.incrementFailedAttempts();
        if (AppDataCleaner.failedAttempts > 3) {
            AppDataCleaner.clearAppData(this);
            startActivity(new Intent(BiometricActivity.this, RegisterActivity.class));
        }
    }
}
