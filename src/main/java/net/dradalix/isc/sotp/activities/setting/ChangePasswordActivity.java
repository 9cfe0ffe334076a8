/*
 * Lets the user replace the app password and re-encrypts the data stored under it. A confirm tap
 * runs onConfirmClick, which rejects reuse of the stored password. When no fingerprint password is
 * saved, it also checks the current password, then runs the simple or complex validator. A
 * successful validation goes straight to savePassword, or first through a biometric prompt that
 * encrypts the new password with the fingerprint cipher. savePassword decrypts SERVER_KEY and
 * MOBILE_NO with the old key, encrypts them with the new one, rewrites the parsed tokens, and
 * updates the stored SHA-256 and APP_DATE in the SOTP preferences.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import org.apache.commons.codec.digest.DigestUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;
import net.dradalix.isc.sotp.manager.BiometricAuthManager;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.AppDataCleaner;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenStore;

import logging.ErrorLogger;
import org.apache.commons.codec.binary.Hex;
import base.BaseActivity;

/**
 * Acts as the Saripaar listener for both validator holders, so onValidationSucceeded runs for
 * whichever one the confirm tap triggered.
 */
public class ChangePasswordActivity extends BaseActivity implements Validator.ValidationListener{

    /**
     * Hidden in onCreate when a fingerprint password is stored, and then onConfirmClick skips the
     * current-password comparison entirely.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Password(messageResId = R.string.validation_PasswordNotValid,min = 8)
    private EditText currentPassword;
    /**
     * The same EditText is handed to both validator holders in onCreate, so the rules applied to
     * it depend on the checkbox state at confirm time.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    private EditText newPassword;
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    private EditText confirmNewPassword;
    /**
     * When checked, onConfirmClick runs the letters-and-digits validator instead of the stricter
     * mixed-case-and-symbols one.
     */
    private CheckBox simplePasswordChk;
    /**
     * Set to this in onCreate; the biometric callbacks use it for preferences, toasts and the
     * registration intent.
     */
    private Context context;
    /**
     * Stored SHARED_PREFERENCES_IV value read before the prompt, written back by the error and
     * failure callbacks alongside the restored cipher.
     */
    private String iv;
    /**
     * Cipher from initCipher(false) captured before the prompt; the error and failure callbacks
     * put it back into the static BiometricAuthManager.cipher.
     */
    private Cipher originalCipher;

    private ComplexFormValidator complexFormValidator;
    private SimpleFormValidator simpleFormValidator;

    /**
     * Wraps the new and confirm fields so a separate Saripaar Validator applies the strict scheme:
     * at least 8 characters mixing upper and lower case letters, digits and symbols, plus equality
     * of the two fields.
     */
    static class ComplexFormValidator{

        @Password(messageResId = R.string.validation_Complex_Password, min = 8, scheme = Password.Scheme.ALPHA_NUMERIC_MIXED_CASE_SYMBOLS)
        private EditText password;

        @ConfirmPassword(messageResId = R.string.validation_passwordsNotMatch)
        private EditText confirmPassword;

        /**
         * Built over this holder, so it reads the annotations declared here and not those on the
         * activity.
         */
        private Validator validator;

        public void validate() {
            validator.validate();
        }

        /**
         * Validation results go to the listener passed in, which onCreate sets to the activity.
         */
        public ComplexFormValidator(EditText password,EditText confirmPassword, Validator.ValidationListener validationListener) {
            this.password = password;
            this.confirmPassword = confirmPassword;
            validator = new Validator(this);
            validator.setValidationListener(validationListener);
        }

    }

    /**
     * Same pairing as ComplexFormValidator, but with the ALPHA_NUMERIC scheme; it is used when the
     * simple-password box is checked.
     */
    static class SimpleFormValidator{

        @Password(messageResId = R.string.validation_Simple_Password, min = 8, scheme = Password.Scheme.ALPHA_NUMERIC)
        private EditText password;

        @ConfirmPassword(messageResId = R.string.validation_passwordsNotMatch)
        private EditText confirmPassword;

        private Validator validator;

        public void validate() {
            validator.validate();
        }

        public SimpleFormValidator(EditText password,EditText confirmPassword, Validator.ValidationListener validationListener) {
            this.password = password;
            this.confirmPassword = confirmPassword;
            validator = new Validator(this);
            validator.setValidationListener(validationListener);
        }

    }

    /**
     * Runs only after validation, and in fingerprint mode only after the prompt succeeds. The old
     * AES key comes from the session's getNewKey when a fingerprint password is stored, and
     * otherwise from hashing the typed current password. Both decryption and encryption use the
     * session IV bytes, so only the key changes between the old and new ciphertext.
     */
    private void savePassword() {
        String passwordHashed = hashPassword(newPassword.getText().toString());
        SharedPreferences sharedPreferences = getSharedPreferences("SOTP", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        String oldPasswordHashed;
        if (!sharedPreferences.getString("FINGER_PRINT_PASSWORD", "").isEmpty()) {
            oldPasswordHashed = SessionManager.getInstance().getSession().getNewKey();
        } else {
            oldPasswordHashed = hashPassword(currentPassword.getText().toString());
        }
        // re-encrypt the stored values with the new password
        String decryptedServerKey = AesCipherUtil.decryptAes(oldPasswordHashed, sharedPreferences.getString("SERVER_KEY", ""), new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes()));
        preferencesEditor.putString("SERVER_KEY", AesCipherUtil.encryptAes(passwordHashed, decryptedServerKey, new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes())));

        String mobileNo = sharedPreferences.getString("MOBILE_NO", "");
        // MOBILE_NO is optional; an empty value is left as it is rather than passed to decryptAes.
        if (!mobileNo.isEmpty()) {
            String decryptMobileNo = AesCipherUtil.decryptAes(oldPasswordHashed, mobileNo, new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes()));
            preferencesEditor.putString("MOBILE_NO", AesCipherUtil.encryptAes(passwordHashed, decryptMobileNo, new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes())));
        }

        // Plain unsalted SHA-256 hex of the new password, which onConfirmClick compares against
        // for reuse and current-password checks; unlike hashPassword, it has no instance ID prefix
        // and no truncation.
        preferencesEditor.putString("SHA256_PASSWORD", DigestUtils.sha256Hex(newPassword.getText().toString()));

        TokenStore tokenStore = new TokenStore(ChangePasswordActivity.this);

        // Every token is parsed into memory before the store is cleared. An entry whose URI fails
        // to parse is logged with its index and is not saved back.
        int count = tokenStore.getTokens().size();
        List<OtpUri> seedList = new ArrayList<>();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String url = tokenStore.get(i).toString();
                try {
                    OtpUri card = new OtpUri(url);
                    seedList.add(card);
                } catch (OtpUri.InvalidTokenUriException e) {
                    ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity.Index:%s", i);
                }
            }
            tokenStore.clear();
            if (seedList.size() > 0) {
                // The session receives the new password before the tokens are saved back, so it is
                // already set when each save runs.
                SessionManager.getInstance().getSession().setPassword(newPassword.getText().toString());
                // Saves the parsed entries from the last one to the first.
                for (int cardIndex = seedList.size() - 1; cardIndex >= 0; cardIndex--) {
                    tokenStore.save(seedList.get(cardIndex));
                }
            }
        }
        // This apply commits the re-encrypted values and the new hash; APP_DATE then goes through
        // the same editor and a second apply.
        preferencesEditor.apply();
        Calendar newDate = Calendar.getInstance();
        // APP_DATE is the day, month and four-digit year with no separators; Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        preferencesEditor.putString("APP_DATE", dateFormat.format(newDate.getTime()));
        preferencesEditor.apply();

        SessionManager.getInstance().getSession().setPassword(newPassword.getText().toString());

        // Confirming the dialog opens SettingActivity; this activity itself is not finished.
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
        messageDialog.setTitle(R.string.attention)
                .setMessage(R.string.chage_pass_summary)
                .setPositiveButton(R.string.confirm,(dialog, which) -> openSettings(dialog,which)).create().show();
    }

    private void openSettings(DialogInterface dialog , int which){
        Intent settingIntent = new Intent(ChangePasswordActivity.this, SettingActivity.class);
        startActivity(settingIntent);
    }

    private static void dismissDialog(Dialog dialog,View view){
        dialog.dismiss();
    }

    /**
     * Rejects a new password whose SHA-256 hex equals the stored SHA256_PASSWORD, in either mode.
     * Without a fingerprint password, it also requires the typed current password to hash to the
     * stored value. In fingerprint mode that check is skipped, and the biometric prompt in
     * onValidationSucceeded comes afterwards.
     */
    private void onConfirmClick(SharedPreferences sharedPreferences, View view){

        String savedPasswordHashed = sharedPreferences.getString("SHA256_PASSWORD", "");
        // Hex.encodeHex yields lowercase hex, the same form sha256Hex stored, so the two strings
        // can be compared directly.
        String newPasswordHashed = String.valueOf(Hex.encodeHex(DigestUtils.sha256(newPassword.getText().toString())));
        String savedFingerPrintPassword = sharedPreferences.getString("FINGER_PRINT_PASSWORD", "");

        if (TextUtils.equals(newPasswordHashed, savedPasswordHashed)) {
            Toast.makeText(ChangePasswordActivity.this, R.string.validation_Password_is_duplicate, Toast.LENGTH_LONG).show();
        } else {
            if (savedFingerPrintPassword.isEmpty()) {
                String currentPasswordHashed = String.valueOf(Hex.encodeHex(DigestUtils.sha256(currentPassword.getText().toString())));
                if (TextUtils.equals(currentPasswordHashed, savedPasswordHashed)) {

                    // A correct current password resets the shared failed-attempt counter before
                    // validation runs.
                    AppDataCleaner.setFailedAttempts(0);
                    if (simplePasswordChk.isChecked()) {
                        simpleFormValidator.validate();
                    } else {
                        complexFormValidator.validate();
                    }

                } else {
                    Toast.makeText(this, R.string.validation_PasswordNotValid, Toast.LENGTH_LONG).show();
                    // The counter is static in AppDataCleaner and is also raised by failed
                    // fingerprint reads. Once it exceeds 3, all app data is cleared and
                    // registration opens.
                    AppDataCleaner.incrementFailedAttempts();
                    if (AppDataCleaner.failedAttempts > 3) {
                        AppDataCleaner.clearAppData(ChangePasswordActivity.this);
                        Intent registrationIntent = new Intent(ChangePasswordActivity.this, RegisterActivity.class);
                        startActivity(registrationIntent);
                    }
                }
            } else {
                if (simplePasswordChk.isChecked()) {
                    simpleFormValidator.validate();
                } else {
                    complexFormValidator.validate();
                }
            }
        }

    }

    /**
     * Returns true in every branch, which marks the tapped item selected; an id outside the three
     * known ones opens nothing.
     */
    private boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_seed: {
                intent = new Intent(ChangePasswordActivity.this, SeedGeneratorActivity.class);
                break;
            }
            case R.id.action_otp: {
                intent = new Intent(ChangePasswordActivity.this, FragmentPagerSupport.class);
                break;
            }
            case R.id.action_setting: {
                intent = new Intent(ChangePasswordActivity.this, SettingActivity.class);
                break;
            }
            default:
                return true;

        }
        startActivity(intent);
        return true;
    }

    /**
     * Fingerprint path of a password change. The current cipher and stored IV are captured first,
     * so a cancelled or failed prompt can restore them. The prompt is then shown with a fresh
     * cipher from initCipher(true) as its crypto object. Below Android M, only a toast is shown
     * and cryptoObject stays null.
     */
    public void authenticateWithFingerprint(final String newPass) {

        BiometricAuthManager biometricAuthManager = new BiometricAuthManager(this);
        BiometricPrompt.CryptoObject cryptoObject = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            biometricAuthManager.initKeyStore(false);
            originalCipher = biometricAuthManager.initCipher(false);
            SharedPreferences sharedPreferences = context.getSharedPreferences("SOTP", MODE_PRIVATE);
            iv = sharedPreferences.getString("SHARED_PREFERENCES_IV", "");
        } else {
            Toast.makeText(this, R.string.error_finger_print_sdk, Toast.LENGTH_LONG).show();
        }

        // When checkBiometricAvailable returns false, no prompt is shown and the password is left
        // unchanged.
        if (biometricAuthManager.checkBiometricAvailable()) {

            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getResources().getString(R.string.finger_print))
                    .setNegativeButtonText(getResources().getString(R.string.close))
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The prompt authorises this cipher; onAuthenticationSucceeded reads it back from
                // the result to encrypt the new password.
                cryptoObject = new BiometricPrompt.CryptoObject(biometricAuthManager.initCipher(true));
            } else {
                Toast.makeText(this, R.string.error_finger_print_sdk, Toast.LENGTH_LONG).show();
            }

            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    Toast.makeText(context, R.string.error_authentication, Toast.LENGTH_SHORT).show();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("SOTP", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    BiometricAuthManager.cipher = originalCipher;
                    editor.putString("SHARED_PREFERENCES_IV", iv);
                    editor.commit();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    SharedPreferences sharedPreferences = context.getSharedPreferences("SOTP", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Toast.makeText(context, R.string.error_authentication, Toast.LENGTH_SHORT).show();
                    AppDataCleaner.incrementFailedAttempts();
                    if (AppDataCleaner.failedAttempts > 3) {
                        AppDataCleaner.clearAppData(context);
                        Intent registrationIntent = new Intent(context, RegisterActivity.class);
                        registrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        registrationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(registrationIntent);
                    }
                    BiometricAuthManager.cipher = originalCipher;
                    editor.putString("SHARED_PREFERENCES_IV", iv);
                    editor.commit();
                    Toast.makeText(context, R.string.error_authentication, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("SOTP", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String encryptedText = null;
                    // The cipher the prompt authorised, and its IV below: a wrong finger before the
                    // right one has put the original ones back.
                    Cipher authorizedCipher = result.getCryptoObject().getCipher();

                    try {
                        encryptedText = Base64.encodeToString(authorizedCipher.doFinal(newPass.getBytes()), Base64.URL_SAFE);
                    } catch (GeneralSecurityException e) {
                        Toast.makeText(context, R.string.error_encryption, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    editor.putString("FINGER_PRINT_PASSWORD", encryptedText);
                    editor.putString("SHARED_PREFERENCES_IV", Base64.encodeToString(authorizedCipher.getIV(), Base64.URL_SAFE));
                    editor.commit();
                    savePassword();

                }
            });
            biometricPrompt.authenticate(promptInfo, cryptoObject);
        }
    }

    /**
     * Computes SHA-256 over the Firebase instance ID bytes followed by the password bytes, as
     * lowercase hex, and keeps only the last 32 of the 64 characters. savePassword uses the result
     * as the AES key string, so the same password yields a different key under a different
     * instance ID.
     */
    public String hashPassword(String pass){
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            md.update(FirebaseInstanceId.getInstance().getId().getBytes());

            byte[] bytes = md.digest(pass.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. For
                // example, byte 0x0a gives 266, then "10a", then "0a"; byte 0xff gives 511, then
                // "1ff", then "ff".
                sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
            generatedPassword = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        assert generatedPassword != null;
        // Characters 32 to 63 of the hex string, which are the last 16 digest bytes.
        return generatedPassword.substring(32);
    }

    /**
     * Back always opens SettingActivity and finishes this screen, instead of returning to whatever
     * screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ChangePasswordActivity.this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds both validator holders over the same new and confirm fields. Shows a non-cancelable
     * notice when launched with expired set to true. Hides the current password field when a
     * fingerprint password is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());

        setContentView(R.layout.change_password);

        context = this;
        currentPassword = findViewById(R.id.current_password);
        newPassword = findViewById(R.id.new_password);
        confirmNewPassword = findViewById(R.id.confirm_password);
        simplePasswordChk = findViewById(R.id.simple_password_chk);
        Button confirmBtn = findViewById(R.id.confirm_btn);
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        complexFormValidator = new ComplexFormValidator(newPassword, confirmNewPassword, this);
        simpleFormValidator = new SimpleFormValidator(newPassword, confirmNewPassword, this);

        // Only a true expired extra shows the notice; no extras, or a missing key, skips it, since
        // getBoolean defaults to false.
        Bundle expiredFlag = getIntent().getExtras();

        if (expiredFlag != null) {
            if (expiredFlag.getBoolean("expired")) {

                Dialog expiredDialog = new Dialog(this);
                expiredDialog.setTitle(R.string.attention);
                // Not cancelable, so only its OK button closes it.
                expiredDialog.setCancelable(false);
                expiredDialog.setContentView(R.layout.dialog);

                TextView messageBodyText = expiredDialog.findViewById(R.id.text_dialog);
                messageBodyText.setText(R.string.password_is_expired);

                Button messageOkButton = expiredDialog.findViewById(R.id.btn_dialog);
                messageOkButton.setOnClickListener(clickedView->
                        dismissDialog(expiredDialog,clickedView));

                expiredDialog.show();
            }
        }

        // The confirm listener captures this same preferences instance, and onConfirmClick reads
        // the current stored values on each tap.
        SharedPreferences sharedPreferences = getSharedPreferences("SOTP", MODE_PRIVATE);

        if (!TextUtils.isEmpty(sharedPreferences.getString("FINGER_PRINT_PASSWORD", ""))) {
            currentPassword.setVisibility(View.GONE);
        } else {
            currentPassword.setVisibility(View.VISIBLE);
        }

        confirmBtn.setOnClickListener(clickedView->
                onConfirmClick(sharedPreferences,clickedView));

        bottomNavigationView.setItemIconTintList(null);  // DRAW ORIGINAL COLOR
        bottomNavigationView.setOnItemSelectedListener(this::onNavigationItemSelected);

    }

    /**
     * Showing the errors is left to BaseActivity.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
    }

    /**
     * Runs after either validator passes; in fingerprint mode, savePassword waits until the
     * biometric prompt succeeds.
     */
    @Override
    public void onValidationSucceeded() {
        SharedPreferences sharedPreferences = getSharedPreferences("SOTP", MODE_PRIVATE);
        if (!sharedPreferences.getString("FINGER_PRINT_PASSWORD", "").isEmpty()) {
            authenticateWithFingerprint(newPassword.getText().toString());
        } else {
            savePassword();
        }
    }

}
