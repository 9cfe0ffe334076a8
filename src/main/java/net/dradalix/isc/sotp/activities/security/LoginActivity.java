/*
 * Unlocks the app with the user's password or a biometric prompt and then routes the user to the
 * next screen. The typed pin is checked by the Saripaar validator, and its SHA-256 hex digest is
 * compared with SHA256_PASSWORD in the SOTP preferences. A match builds a SeedToken and stores it
 * in SessionManager. A mismatch or a validation failure advances the shared AppDataCleaner
 * counter, which can wipe app data. On the device-key path, a one-time migration re-encrypts
 * stored values from the session's old key to its new key, and then update markers, app version
 * and password age pick the next activity.
 */
package net.dradalix.isc.sotp.activities.security;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.spec.IvParameterSpec;

import base.SecureActivity;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.ChangePasswordActivity;
import net.dradalix.isc.sotp.activities.setting.VersionActivity;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.AppDataCleaner;
import net.dradalix.isc.sotp.manager.BiometricAuthManager;
import net.dradalix.isc.sotp.manager.FetchDateTask;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenStore;
import token.SeedToken;

/**
 * Serves as its own Saripaar listener and click handler; onCreate must build the validator and
 * attach the listeners before any tap reaches onClick.
 */
public class LoginActivity extends SecureActivity implements Validator.ValidationListener, View.OnClickListener {

    /**
     * Saripaar reads these annotations by reflection when validator.validate() runs, so an empty
     * pin or one under 8 characters ends in onValidationFailed instead of the hash check.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Password(scheme = Password.Scheme.ANY, min = 8, messageResId = R.string.validation_PasswordNotValid)
    private EditText pin;

    Validator validator;
    /**
     * Set from the hasFingerPrint extra in onCreate and consumed in onWindowFocusChanged, so the
     * biometric prompt opens once and only after the window has focus.
     */
    private boolean fingerPrintPending;

    /**
     * Counts whole days since APP_DATE, a ddMMyyyy string read as midnight, and reports expiry at
     * 60 or more. With no stored date it records today and returns false, and this method never
     * overwrites a stored date. Example: midnight 61 days back and now mid-afternoon gives about
     * 61.6 days, truncated to 61, so expired; 59.9 days truncates to 59 and is not.
     */
    private boolean isPasswordExpired() {
        boolean expired = false;
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        String strDateLastOpenTemp = sharedPreferences.getString("APP_DATE", "");

        Calendar currentTimeCal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        String currentTime = dateFormat.format(currentTimeCal.getTime());

        if (strDateLastOpenTemp.isEmpty()) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("APP_DATE", currentTime);
            edit.apply();
        } else {
            Calendar lastDateCal = Calendar.getInstance();
            try {
                Date date = dateFormat.parse(strDateLastOpenTemp);
                Objects.requireNonNull(date);
                lastDateCal.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long strDateOpenLong = lastDateCal.getTimeInMillis();

            long todayDateLong = currentTimeCal.getTimeInMillis();
            long diffDateLong = (todayDateLong - strDateOpenLong);
            long diffCurrentDateLong = (diffDateLong / DateUtils.DAY_IN_MILLIS);
            if (diffCurrentDateLong >= 60) {
                expired = true;
            }
        }
        return expired;
    }

    /**
     * A missing AUTO_TIME setting defaults to 0 and is treated as off.
     */
    private boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * Takes the Firebase instance id on Android 10 and later, the IMEI on Android 8 and 9, and the
     * older device id below that.
     */
    private String getDeviceIdentifier() {
        //Retrieve IMEI number from phone : add <uses-permission android:name="android.permission.READ_PHONE_STATE" /> in manifest file as well
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        @SuppressLint("HardwareIds") String imei;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Return Firebase instance id
            imei = FirebaseInstanceId.getInstance().getId();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = tm.getImei();
        } else {
            imei = tm.getDeviceId();
        }

        // cut or pad to 16 characters, then replace non-alphanumerics with 'A'; a device without
        // an identifier gets the padding alone
        if (imei == null) {
            imei = "";
        }
        if (imei.length() > 16) {
            imei = imei.substring(0, 16);
        } else {
            // %16s right-aligns with leading spaces, so a 15-digit IMEI gets one leading space
            // that becomes 'A', giving 'A' plus the 15 digits.
            imei = String.format("%16s", imei);
            imei = imei.replaceAll(" ", "A");
        }
        return imei.replaceAll("[^A-Za-z0-9]", "A");
    }

    /**
     * On Android 6 and later this is true only when the active network has Wi-Fi, cellular or
     * Ethernet transport; no active network or null capabilities give false. Older versions use
     * NetworkInfo, where a network still connecting also counts.
     */
    private Boolean isNetworkAvailable(Application application) {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network networkCapability = connectivityManager.getActiveNetwork();
            if (networkCapability == null) return false;
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(networkCapability);
            if (actNw != null) {
                return (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        } else {
            // Else it will give deprecation warning
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnectedOrConnecting();
        }
        return false;
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // Runs the Saripaar rules on pin; the outcome comes back through
                // onValidationSucceeded or onValidationFailed.
                validator.validate();
                break;

            case R.id.fingerprint_btn:
                BiometricAuthManager biometricAuthManager = new BiometricAuthManager(this);
                // When no biometric is available the tap does nothing.
                if (biometricAuthManager.checkBiometricAvailable()) {
                    SharedPreferences sharedPreferences;
                    sharedPreferences = getSharedPreferences("SOTP", Context.MODE_PRIVATE);
                    String pinNo = sharedPreferences.getString("FINGER_PRINT_PASSWORD", "");
                    // No stored FINGER_PRINT_PASSWORD sends the user to BiometricActivity instead
                    // of opening a prompt.
                    if (TextUtils.isEmpty(pinNo)) {
                        Intent intent = new Intent(LoginActivity.this, BiometricActivity.class);
                        startActivity(intent);
                    } else {
                        // The prompt is only opened on Android 6 or later; older devices get a
                        // toast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            biometricAuthManager.authenticate(false);
                        } else {
                            Toast.makeText(this, R.string.error_finger_print_sdk, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case R.id.check_version:
                // Passes false, whereas the check made on start in onCreate passes true.
                VersionActivity versionActivity = new VersionActivity(this, false);
                versionActivity.checkVersion();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.login);

        // The validator scans this activity's annotated fields; pin is assigned just below, before
        // any click can trigger validation.
        validator = new Validator(this);
        validator.setValidationListener(this);

        Objects.requireNonNull(getSupportActionBar());
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        pin = findViewById(R.id.pin);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.fingerprint_btn).setOnClickListener(this);

        TextView checkVersion = findViewById(R.id.check_version);
        SpannableString versionSpan = new SpannableString(getResources().getString(R.string.checkVersion));
        versionSpan.setSpan(new UnderlineSpan(), 0, versionSpan.length(), 0);
        checkVersion.setText(versionSpan);
        checkVersion.setOnClickListener(this);

        // The start-up version check runs only with Wi-Fi, cellular or Ethernet connectivity.
        if (isNetworkAvailable(this.getApplication())) {
            VersionActivity versionActivity = new VersionActivity(this, true);
            versionActivity.checkVersion();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A true hasFingerPrint extra only sets the flag; the prompt itself waits for
            // onWindowFocusChanged.
            boolean hasBio = extras.getBoolean("hasFingerPrint");
            if (hasBio) {
                this.fingerPrintPending = true;
            }
        }

        // The warning dialog is non-cancelable, so back and outside taps do nothing; only its
        // button closes it.
        if (!isAutoTimeEnabled(this)) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.attention);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog);
            TextView text = dialog.findViewById(R.id.text_dialog);
            text.setText(R.string.automatic_date_time);
            Button dialogButton = dialog.findViewById(R.id.btn_dialog);
            dialogButton.setOnClickListener(v -> dismissDialog(dialog, v));
            dialog.show();
        }
        // Starts on every creation, whether or not the network check above passed.
        new FetchDateTask(this).execute();
    }

    /**
     * With no stored hash, the empty default never equals a 64-character digest, so login fails.
     * All preferences are read up front, so the values the migration below rewrites are the
     * pre-migration ones.
     */
    @Override
    public void onValidationSucceeded() {
        SharedPreferences sharedPreferences = getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        String sha256Password = sharedPreferences.getString("SHA256_PASSWORD", "");
        String pinHash = String.valueOf(Hex.encodeHex(DigestUtils.sha256(pin.getText().toString())));
        String version = sharedPreferences.getString("version", "");
        String updateAppVersion = sharedPreferences.getString("UPDATE_APP_VERSION", "");
        // Defaults to 1 when absent, which is below 1.9 and so routes to AskMobileNumberActivity.
        float appVersion = sharedPreferences.getFloat("APP_VERSION", 1);
        String appHash = sharedPreferences.getString("UPDATE_HASH", "");
        String mobileNo = sharedPreferences.getString("MOBILE_NO", "");
        String serverKey = sharedPreferences.getString("SERVER_KEY", "");

        if ((TextUtils.equals(pinHash, sha256Password))) {
            // Success resets the counter that both failure paths advance.
            AppDataCleaner.setFailedAttempts(0);
            SeedToken token = new SeedToken();
            String registerPass = pin.getText().toString();
            token.setPassword(registerPass);
            // for other device which support Android 9 and lower
            Intent intent;
            // The device-key path is taken when the stored version marker is SUPPORT_ANDROID_10 or
            // the OS is below Android 10; otherwise the token goes to SmsActivity without a device
            // key.
            if (version.equals("SUPPORT_ANDROID_10") || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                //  giving device id to session
                String deviceId = getDeviceIdentifier();
                token.setDeviceKey(deviceId);
                // The session must be set before the migration, which reads the iv and both keys
                // from it.
                SessionManager.getInstance().setSession(token);

                // check hash is done or not
                if (!appHash.equals("UPDATE_HASH")) {
                    // The flag stays false during the migration and is set true after it, whether
                    // or not the migration ran.
                    SessionManager.getInstance().getSession().setUseNewKey(false);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // Re-encrypt SERVER_KEY and MOBILE_NO with IV and new key and Set value to preferences
                    String iv = SessionManager.getInstance().getSession().getIv();
                    String oldKey = SessionManager.getInstance().getSession().getOldKey();
                    String newKey = SessionManager.getInstance().getSession().getNewKey();
                    // The IV is the session's iv string turned into bytes with getBytes in the
                    // platform default charset; the same IV serves for decrypting with oldKey and
                    // encrypting with newKey.
                    String decryptedServerKey = AesCipherUtil.decryptAes(oldKey, serverKey, new IvParameterSpec(iv.getBytes()));
                    String newEncryptedServerKey = AesCipherUtil.encryptAes(newKey, decryptedServerKey, new IvParameterSpec(iv.getBytes()));
                    edit.putString("SERVER_KEY", newEncryptedServerKey);

                    // An empty MOBILE_NO is left as it is, since there is nothing to decrypt.
                    if (!mobileNo.isEmpty()) {
                        String decryptedMobile = AesCipherUtil.decryptAes(oldKey, mobileNo, new IvParameterSpec(iv.getBytes()));
                        String newEncryptedMobile = AesCipherUtil.encryptAes(newKey, decryptedMobile, new IvParameterSpec(iv.getBytes()));
                        edit.putString("MOBILE_NO", newEncryptedMobile);
                    }

                    //convert OTP_TOKEN
                    TokenStore tokenStore = new TokenStore(this);
                    // The token count is taken once, before the loop starts.
                    int total = tokenStore.getTokens().size();
                    if (total > 0) {
                        //noinspection ForLoopReplaceableByForEach
                        for (int i = 0; i < total; i++) {
                            String tokenUri = tokenStore.get(i).toString();
                            // A token is removed only after its URI parses; one that fails stays
                            // in the store and its index is logged.
                            try {
                                OtpUri otpUri = new OtpUri(tokenUri);
                                tokenStore.removeAt(i);
                                tokenStore.save(otpUri);
                            } catch (OtpUri.InvalidTokenUriException e) {
                                ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity.Index:%s", i);
                            }
                        }
                    }

                    edit.putString("UPDATE_HASH", "UPDATE_HASH");
                    // Both re-encrypted keys and the marker go out in this single edit, so they
                    // are applied together.
                    edit.apply();
                }

                SessionManager.getInstance().getSession().setUseNewKey(true);
                // check app version update
                if (!updateAppVersion.equals("UPDATE_APP_VERSION") || appVersion < Float.parseFloat("1.9")) {
                    intent = new Intent(LoginActivity.this, AskMobileNumberActivity.class);
                } else {
                    // check password is expired or not
                    boolean expired = isPasswordExpired();
                    if (expired) {
                        intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("expired", true);
                    } else {
                        intent = new Intent(LoginActivity.this, FragmentPagerSupport.class);
                    }
                }

            } else {
                // Only the password is set on this token; there is no device key here.
                SessionManager.getInstance().setSession(token);
                intent = new Intent(LoginActivity.this, SmsActivity.class);
            }
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.validation_PasswordNotValid, Toast.LENGTH_LONG).show();
            AppDataCleaner.incrementFailedAttempts();
            // This branch and onValidationFailed advance the same counter; once it passes 3, app
            // data is cleared and the user is sent to RegisterActivity.
            if (AppDataCleaner.failedAttempts > 3) {
                AppDataCleaner.clearAppData(this);
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Waiting for focus lets the prompt open over a visible window, and clearing the flag
        // keeps later focus changes from reopening it.
        if (hasFocus && this.fingerPrintPending) {
            BiometricAuthManager biometricAuthManager = new BiometricAuthManager(this);
            biometricAuthManager.authenticate(false);
            this.fingerPrintPending = false;
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
        // A validation failure, such as an empty or short pin, counts as a failed attempt just
        // like a wrong password.
        AppDataCleaner.incrementFailedAttempts();
        if (AppDataCleaner.failedAttempts > 3) {
            AppDataCleaner.clearAppData(this);
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        }
    }
}
