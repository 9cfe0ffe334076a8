/*
 * Unlocks or enrolls the app password through a biometric prompt bound to an Android Keystore AES
 * key. authenticate drives the flow: it checks the sensor, sets up the key store and cipher
 * (making a new key in create mode), initializes the cipher with a fresh or stored IV, and shows
 * the prompt with that cipher. On success the now-unlocked cipher either encrypts the session
 * password into the SOTP preferences or decrypts it into a new session. After that a one-time
 * re-encryption from the old to the new session key may run, and the next activity is chosen. The
 * static keyStore and cipher, and the stored password and IV pair, are the state shared between
 * these steps.
 */
package net.dradalix.isc.sotp.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import token.SeedToken;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import logging.ErrorLogger;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.MainActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.security.AskMobileNumberActivity;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;
import net.dradalix.isc.sotp.activities.security.SmsActivity;
import net.dradalix.isc.sotp.activities.setting.ChangePasswordActivity;

public class BiometricAuthManager {

    private Context context;
    private BiometricPrompt prompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private KeyGenerator keyGenerator;
    /**
     * Static, so shared by all instances; set by initKeyStore and needed by initCipher and
     * createFingerPrintKey.
     */
    private static KeyStore keyStore;
    /**
     * The one cipher handed to the prompt as its CryptoObject. The callbacks reach it through this
     * static field, and each initKeyStore call replaces it.
     */
    public static Cipher cipher;
    /**
     * Last IV written in encrypt mode or read in decrypt mode, as URL-safe Base64.
     */
    private String ivBase64;
    private String encryptedPassword;

    /**
     * The context is cast to FragmentActivity when the prompt is built, so authenticate needs an
     * activity of that type; it is also used to read preferences and start activities.
     */
    public BiometricAuthManager(Context context) {
        this.context = context;
    }

    /**
     * Returns false with a toast when no biometric is enrolled, there is no sensor, or the sensor
     * is unavailable; any other status, including errors not listed, returns true.
     */
    public boolean checkBiometricAvailable() {

        BiometricManager biometricManager = BiometricManager.from(context);

        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Toast.makeText(context, R.string.error_finger_print_register, Toast.LENGTH_LONG).show();
                return false;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Toast.makeText(context, R.string.error_finger_print_sensor, Toast.LENGTH_LONG).show();
                return false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Toast.makeText(context, R.string.error_finger_print_sensor_unavailable, Toast.LENGTH_LONG).show();
                return false;
        }
        return true;
    }

    /**
     * Initializes the [Cipher] with the fingerprint key: for encryption a new IV is
     * stored, for decryption the stored IV is used.
     *
     * @return the initialized cipher, or null when the key had to be made again
     */
    public Cipher initCipher(Boolean isEncrypt) {
        // Needs initKeyStore to have run first so that keyStore and cipher are set; authenticate
        // calls them in that order.
        try {
            keyStore.load(null);
            SecretKey key = ((SecretKey) keyStore.getKey("finger_print_key", null));
            SharedPreferences.Editor editor;
            SharedPreferences sharedPref = context.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
            if (isEncrypt) {
                // In encrypt mode no IV is passed and the cipher picks one, which is read back and
                // stored so the matching decrypt can use it.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                editor = sharedPref.edit();
                // URL_SAFE here must match the decode flag used below.
                ivBase64 = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE);
                editor.putString("SHARED_PREFERENCES_IV", ivBase64);
                editor.apply();
                return cipher;
            } else {
                // Without a stored IV the empty default gives zero IV bytes, which CBC rejects, so
                // control goes to the catch below.
                ivBase64 = sharedPref.getString("SHARED_PREFERENCES_IV", "");
                cipher.init(Cipher.DECRYPT_MODE, key, new
                        IvParameterSpec(Base64.decode(ivBase64, Base64.URL_SAFE)));
                return cipher;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, "getEncryptCipher: Error Biometric Key");
            Toast.makeText(context, R.string.error_biometric_key, Toast.LENGTH_SHORT).show();
            // Recovery makes a new key. The stored password and IV no longer match it, so they are
            // dropped, and the key store and cipher are fetched again rather than set up here,
            // which could fail the same way. Only with a session is there a password to store
            // again, so only then does the prompt restart in create mode. The caller gets no
            // cipher and shows no prompt.
            createFingerPrintKey();
            SharedPreferences.Editor editor;
            SharedPreferences sharedPref = context.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.remove("FINGER_PRINT_PASSWORD");
            editor.remove("SHARED_PREFERENCES_IV");
            editor.apply();
            initKeyStore(false);
            if (SessionManager.getInstance().getSession() != null) {
                authenticate(true);
            }
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            return null;
        }
    }

    /**
     * Fetches fresh key store, key generator and cipher instances, replacing the static ones each
     * time. Each lookup failure is logged and toasted on its own, and the method carries on. With
     * isEncrypt true a new key is generated under the alias and replaces the old one, so a
     * password stored under the old key can no longer be decrypted.
     */
    public void initKeyStore(boolean isEncrypt) {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            ErrorLogger.log(e, "Failed to get an instance of KeyStore");
            Toast.makeText(context, R.string.error_get_key_store, Toast.LENGTH_SHORT).show();
        }
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            ErrorLogger.log(e, "Failed to get an instance of KeyGenerator");
            Toast.makeText(context, R.string.error_init_key_generator, Toast.LENGTH_SHORT).show();
        }
        try {
            // CBC with PKCS7Padding must match the block mode and padding the key is created with
            // in createFingerPrintKey.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            ErrorLogger.log(e, "Failed to get an instance of Cipher");
            Toast.makeText(context, R.string.error_init_key_cipher, Toast.LENGTH_SHORT).show();
        }
        if (isEncrypt) {
            createFingerPrintKey();
        }
    }

    private void createFingerPrintKey() {
        try {
            // AndroidKeyStore has to be loaded before use; load(null) takes no input stream or
            // password.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("finger_print_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // From API 24 on, enrolling a new biometric makes the key permanently invalid, so the
            // next initCipher fails and takes its recovery path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            keyGenerator.init(builder.build());
            // The key is stored under the alias, and because user authentication is required, the
            // cipher can only finish an operation with it after a successful prompt.
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            ErrorLogger.log(exc, "Runtime exception : create key");
            Toast.makeText(context, R.string.error_create_key, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true once 60 or more whole days have passed since APP_DATE; this method writes
     * APP_DATE only when it is empty.
     */
    private boolean isExpired() {

        SharedPreferences pref = context.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        String gotDate = pref.getString("APP_DATE", "");
        Calendar current = Calendar.getInstance();
        // Gives day precision only. Locale.ENGLISH fixes the digits and format regardless of the
        // default locale, which LocaleHelper can change.
        DateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        String today = format.format(current.getTime());
        // On the first call today's date is stored and the password counts as fresh.
        if (gotDate.isEmpty()) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("APP_DATE", today);
            editor.apply();
            return false;
        } else {
            Calendar givenDate = Calendar.getInstance();
            try {
                Date date = format.parse(gotDate);
                Objects.requireNonNull(date);
                givenDate.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long lastMillis = givenDate.getTimeInMillis();
            long nowMillis = current.getTimeInMillis();

            // The stored date is at midnight, while now includes the time of day, and the division
            // floors: 59 days 23 hours gives 59 and false, while 60 days 2 hours gives 60 and
            // true.
            return (nowMillis - lastMillis) / DateUtils.DAY_IN_MILLIS >= 60;
        }
    }

    /**
     * Builds a 16-character key of letters and digits from a device identifier.
     */
    private String buildDeviceKey() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // API 29 and up use the Firebase instance ID, API 26 to 28 the IMEI, and older versions
        // the telephony device ID.
        @SuppressLint("HardwareIds") String deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? FirebaseInstanceId.getInstance().getId()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? manager.getImei()
                : manager.getDeviceId();
        // A device without an identifier gets the padding alone, as LoginActivity gives it.
        if (deviceId == null) {
            deviceId = "";
        }
        // Longer IDs are cut to 16 characters and shorter ones are left-padded with A. A
        // 7-character ID such as 35-1234 becomes AAAAAAAAA35-1234, and the next step turns the
        // hyphen into A, giving AAAAAAAAA35A1234.
        if (deviceId.length() > 16) {
            deviceId = deviceId.substring(0, 16);
        } else {
            deviceId = String.format("%16s", deviceId).replaceAll(" ", "A");
        }
        deviceId = deviceId.replaceAll("[^A-Za-z0-9]", "A");
        return deviceId;
    }

    /**
     * With isCreate true, the session password is stored under a newly made key; with false, the
     * stored password is unlocked into a new session.
     */
    public void authenticate(boolean isCreate) {

        if (checkBiometricAvailable()) {
            Executor executor = ContextCompat.getMainExecutor(context);

            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.finger_print))
                    .setNegativeButtonText(context.getResources().getString(R.string.close))
                    .build();

            // Stays null below API 23, where no key store work is done.
            BiometricPrompt.CryptoObject crypto = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Create mode makes the new key here, before initCipher runs in encrypt mode with
                // it.
                initKeyStore(isCreate);
                Cipher cipher = initCipher(isCreate);
                // Null means initCipher has already run its recovery, which may have restarted
                // this method in create mode. This call therefore stops, and the FetchDateTask at
                // the end is not started either.
                if (cipher == null) {
                    return;
                }
                crypto = new BiometricPrompt.CryptoObject(cipher);
            } else {
                Toast.makeText(context, R.string.error_finger_print_sdk, Toast.LENGTH_LONG).show();
            }

            // Callbacks run on the main thread through the executor from ContextCompat.
            prompt = new BiometricPrompt((FragmentActivity) context, executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        // Errors, including cancel and the negative button, are ignored: no toast
                        // is shown and the failed-attempt counter does not change.
                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          @NonNull CharSequence errString) {
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            Toast.makeText(context, R.string.error_authentication, Toast.LENGTH_SHORT).show();
                            AppDataCleaner.incrementFailedAttempts();
                            if (AppDataCleaner.failedAttempts > 3) {
                                AppDataCleaner.clearAppData(context);
                                Intent intent = new
                                        Intent(context, RegisterActivity.class);
                                context.startActivity(intent);
                            }
                            Toast.makeText(context, R.string.error_authentication, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            SharedPreferences sharedPref = context.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
                            if (isCreate) {
                                SharedPreferences.Editor editor;
                                editor = sharedPref.edit();
                                try {
                                    // The prompt has unlocked the same cipher object it was given,
                                    // so doFinal works now. Create mode needs a live session here,
                                    // since the password comes from getSession().
                                    byte[] encryptedData = BiometricAuthManager.cipher.doFinal(SessionManager.getInstance().getSession().getPassword().getBytes());

                                    encryptedPassword = Base64.encodeToString(encryptedData, Base64.URL_SAFE);
                                } catch (GeneralSecurityException e) {
                                    Toast.makeText(context, R.string.error_encryption, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                editor.putString("FINGER_PRINT_PASSWORD", encryptedPassword);
                                // commit writes synchronously, so the encrypted password is on
                                // disk before the next activity starts.
                                editor.commit();

                                Intent intent;
                                String version = sharedPref.getString("version", "");
                                // The migration and routing below run only when the version flag
                                // is SUPPORT_ANDROID_10 or the device is below API 29; otherwise
                                // SmsActivity follows.
                                if (version.equals("SUPPORT_ANDROID_10") || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    SessionManager.getInstance().getSession().setDeviceKey(buildDeviceKey());
                                    String updateHash = sharedPref.getString("UPDATE_HASH", "");
                                    String mobileNo = sharedPref.getString("MOBILE_NO", "");
                                    String serverKey = sharedPref.getString("SERVER_KEY", "");

                                    // The UPDATE_HASH marker makes the key migration run once,
                                    // because it is written at the end of this block.
                                    if (!updateHash.equals("UPDATE_HASH")) {
                                        // With useNewKey false, EncryptedBytesAdapter reads with
                                        // the old key while still writing with the new one.
                                        SessionManager.getInstance().getSession().setUseNewKey(false);
                                        String iv = SessionManager.getInstance().getSession().getIv();
                                        String oldKey = SessionManager.getInstance().getSession().getOldKey();
                                        String newKey = SessionManager.getInstance().getSession().getNewKey();
                                        // The server key is decrypted with the old key and
                                        // encrypted again with the new key, both with an IV built
                                        // from the session's iv string.
                                        serverKey = AesCipherUtil.encryptAes(newKey, AesCipherUtil.decryptAes(oldKey, serverKey, new IvParameterSpec(iv.getBytes())), new IvParameterSpec(iv.getBytes()));
                                        editor.putString("SERVER_KEY", serverKey);
                                        // An empty mobile number is left as it is.
                                        if (!mobileNo.isEmpty()) {
                                            mobileNo = AesCipherUtil.encryptAes(newKey, AesCipherUtil.decryptAes(oldKey, mobileNo, new IvParameterSpec(iv.getBytes())), new IvParameterSpec(iv.getBytes()));
                                            editor.putString("MOBILE_NO", mobileNo);
                                        }
                                        TokenStore tokenStore = new TokenStore(context);
                                        // Each stored token is read and saved again while
                                        // useNewKey is false; where its bytes pass through
                                        // EncryptedBytesAdapter, they come back under the new key.
                                        // An invalid token URI is logged and that index is
                                        // skipped.
                                        int size = tokenStore.getTokens().size();
                                        if (size > 0) {
                                            for (int index = 0; index < size; index++) {
                                                String tokenOld = tokenStore.get(index).toString();
                                                try {
                                                    OtpUri uri = new OtpUri(tokenOld);
                                                    tokenStore.removeAt(index);
                                                    tokenStore.save(uri);
                                                } catch (OtpUri.InvalidTokenUriException e) {
                                                    ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity.Index:%s", index);
                                                }
                                            }
                                        }
                                        editor.putString("UPDATE_HASH", "UPDATE_HASH");
                                        editor.apply();
                                    }
                                    // From here on the adapter reads with the new key too.
                                    SessionManager.getInstance().getSession().setUseNewKey(true);
                                    String updateApp = sharedPref.getString("UPDATE_APP_VERSION", "");
                                    float appVersion = sharedPref.getFloat("APP_VERSION", 1.0f);
                                    // APP_VERSION defaults to 1.0, so a missing value or a stored
                                    // 1.8 leads to AskMobileNumberActivity. The list screen opens
                                    // only when UPDATE_APP_VERSION is set and the version is 1.9
                                    // or more.
                                    if (!updateApp.equals("UPDATE_APP_VERSION") || appVersion < Float.parseFloat("1.9")) {
                                        intent = new
                                                Intent(context, AskMobileNumberActivity.class);
                                    } else {
                                        intent = new
                                                Intent(context, FragmentPagerSupport.class);
                                    }
                                } else {
                                    intent = new Intent(context, SmsActivity.class);
                                }
                                context.startActivity(intent);
                            } else {
                                String password;
                                SharedPreferences.Editor editor;
                                // The password is read back with the IV that initCipher already
                                // put into the cipher; both were stored by the same create run.
                                String encryptedPassword = sharedPref.getString("FINGER_PRINT_PASSWORD", "");
                                try {
                                    byte[] decryptedData = BiometricAuthManager.cipher.doFinal(Base64.decode(encryptedPassword, Base64.URL_SAFE));
                                    password = new String(decryptedData, "UTF-8");
                                } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                                    Toast.makeText(context, R.string.error_decrypt, Toast.LENGTH_SHORT).show();
                                    editor = sharedPref.edit();
                                    editor.remove("FINGER_PRINT_PASSWORD");
                                    editor.remove("SHARED_PREFERENCES_IV");
                                    editor.apply();
                                    Intent intent = new Intent(context, MainActivity.class);
                                    context.startActivity(intent);
                                    return;
                                }
                                // A fresh editor: committing it here writes nothing, and the
                                // migration below puts its values through it.
                                editor = sharedPref.edit();
                                editor.commit();

                                // The new session holds the decrypted password and, below API 29
                                // or with SUPPORT_ANDROID_10, also the device key.
                                SeedToken seedToken = new SeedToken();
                                seedToken.setPassword(password);
                                // The failed-attempt counter is reset here, after a successful
                                // unlock.
                                AppDataCleaner.setFailedAttempts(0);
                                String version = sharedPref.getString("version", "");
                                String updateHash = sharedPref.getString("UPDATE_HASH", "");
                                String mobileNo = sharedPref.getString("MOBILE_NO", "");
                                String serverKey = sharedPref.getString("SERVER_KEY", "");
                                Intent intent;
                                if (version.equals("SUPPORT_ANDROID_10") || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    seedToken.setDeviceKey(buildDeviceKey());
                                    // The session is set before the migration, which reads the iv,
                                    // old key and new key from it.
                                    SessionManager.getInstance().setSession(seedToken);
                                    if (!updateHash.equals("UPDATE_HASH")) {
                                        SessionManager.getInstance().getSession().setUseNewKey(false);
                                        String iv = SessionManager.getInstance().getSession().getIv();
                                        String oldKey = SessionManager.getInstance().getSession().getOldKey();
                                        String newKey = SessionManager.getInstance().getSession().getNewKey();
                                        serverKey = AesCipherUtil.encryptAes(newKey, AesCipherUtil.decryptAes(oldKey, serverKey, new IvParameterSpec(iv.getBytes())), new IvParameterSpec(iv.getBytes()));
                                        editor.putString("SERVER_KEY", serverKey);
                                        if (!mobileNo.isEmpty()) {
                                            mobileNo = AesCipherUtil.encryptAes(newKey, AesCipherUtil.decryptAes(oldKey, mobileNo, new IvParameterSpec(iv.getBytes())), new IvParameterSpec(iv.getBytes()));
                                            editor.putString("MOBILE_NO", mobileNo);
                                        }
                                        TokenStore tokenStore = new TokenStore(context);
                                        int size = tokenStore.getTokens().size();
                                        if (size > 0) {
                                            for (int index = 0; index < size; index++) {
                                                String tokenOld = tokenStore.get(index).toString();
                                                try {
                                                    OtpUri otp = new OtpUri(tokenOld);
                                                    tokenStore.removeAt(index);
                                                    tokenStore.save(otp);

                                                } catch (OtpUri.InvalidTokenUriException e) {
                                                    ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity.Index:%s", index);
                                                }
                                            }
                                        }
                                        editor.putString("UPDATE_HASH", "UPDATE_HASH");
                                        editor.apply();

                                    }
                                    SessionManager.getInstance().getSession().setUseNewKey(true);
                                    String updateApp = sharedPref.getString("UPDATE_APP_VERSION", "");
                                    float appVersion = sharedPref.getFloat("APP_VERSION", 1.0f);
                                    if (!updateApp.equals("UPDATE_APP_VERSION") || appVersion < Float.parseFloat("1.9")) {
                                        intent = new
                                                Intent(context, AskMobileNumberActivity.class);
                                    } else if (isExpired()) {
                                        intent = new Intent(context, ChangePasswordActivity.class);
                                        intent.putExtra("expired", true);
                                    } else {
                                        intent = new
                                                Intent(context, FragmentPagerSupport.class);
                                    }
                                } else {
                                    // No device key is set on this path.
                                    SessionManager.getInstance().setSession(seedToken);
                                    intent = new Intent(context, SmsActivity.class);
                                }
                                context.startActivity(intent);
                            }
                        }
                    });
            // Shows the prompt; the result arrives in the callbacks above.
            prompt.authenticate(promptInfo, crypto);
        }
        // Started on every call that gets past the null-cipher return, whether or not biometrics
        // were available.
        new FetchDateTask(context).execute();
    }
}
