/*
 * Sends the six-character activation code with device details and the caller's mobile number and
 * register code to the activation service. On an "ok" reply it sets the session's device key,
 * re-saves stored tokens on Android 10 and newer, and stores the server key and number encrypted.
 * It then marks the session logged in and opens the token list. SmsReader can fill the code field
 * through setCode. A failed form check or a server error reply sends the user back to SmsActivity.
 */
package net.dradalix.isc.sotp.activities.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.IvParameterSpec;

import api.ActivationService;
import api.ApiClient;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.SmsReader;
import net.dradalix.isc.sotp.manager.TokenStore;
import net.dradalix.isc.sotp.services.vo.ActivateResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * It performs Key-Exchange.
 */

public class KeyExchangerActivity extends base.SecureActivity implements Validator.ValidationListener, Callback<ActivateResponse> {

    Validator validator;
    /**
     * This is set only while the request is built, from the launching intent, and onResponse
     * encrypts this same value. It stays null until a request has been built.
     */
    private String mobileNo;
    /**
     * min and max are both 6, so the code must be exactly six characters long.
     */
    @Length(max = 6, messageResId = R.string.validation_PasswordLengthIsNotValid, min = 6)
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @SuppressLint("NonConstantResourceId")
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.keyexchanger);

        validator = new Validator(this);
        validator.setValidationListener(this);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        code = findViewById(R.id.code);
        Button confirm = findViewById(R.id.confirm_btn);
        // SmsReader keeps this method reference, and through it this activity, so an incoming code
        // fills the field without being validated.
        SmsReader.setListener(this::setCode);
        confirm.setOnClickListener(this::onConfirmClicked);

    }


    @Override
    public void onValidationSucceeded() {
        ActivationService activationService =
                ApiClient.getClient(this).create(ActivationService.class);
        try {
            activationService.postActivation(buildActivationRequest().toString())
                    .enqueue(this);
        } catch (JSONException e) {
            ErrorLogger.log(e, "JSONException keyExchange activity service");
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
        // An invalid code does not allow re-entry here; the user is sent back to SmsActivity.
        startActivity(new Intent(this, SmsActivity.class));
    }

    private JSONObject buildActivationRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("activationCode", code.getText().toString());
        json.put("deviceModel", Build.MODEL);
        String android_id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                android_id = Settings.Secure.getString(
                        this.getContentResolver(), Settings.Secure.ANDROID_ID
                );
            } catch (Exception e) {
                ErrorLogger.log(e, "Exception in get Android id");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android_id = Build.getSerial();
        } else {
            android_id = Build.SERIAL;
        }
        json.put("deviceSerial", android_id);
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("deviceType", "ANDROID");
        String imei = getDeviceImei();
        json.put("imei", imei);
        // Both values come from the caller's extras. JSONObject.put with a null value removes the
        // key, so a missing extra leaves that field out of the request.
        mobileNo = getIntent().getStringExtra("mobileNo");
        json.put("mobileNo", mobileNo);
        json.put("registerCode", getIntent().getStringExtra("registerCode"));
        return json;
    }

    /**
     * This identifier serves both the request and the device key. On Q and newer it is the
     * Firebase instance id; older versions use the IMEI or device id.
     */
    private String getDeviceImei() {
        TelephonyManager telephonyManager = (TelephonyManager) this.
                getSystemService(TELEPHONY_SERVICE);
        String imei ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imei = FirebaseInstanceId.getInstance().getId();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei();
        } else {
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    @Override
    public void onResponse(Call<ActivateResponse> call, Response<ActivateResponse> response) {
        ActivateResponse resp = response.body();
        // The server key is non-empty only after an "ok" reply; the other paths return before
        // using it.
        String omsServerKey = "";
        if (resp == null) {
            if (response.isSuccessful()) {
                return;
            }
            try {
                String message = new JSONObject(response.errorBody().string()).
                        getString("messageFa");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, SmsActivity.class));
            } catch (JSONException | IOException e) {
                Toast.makeText(this, R.string.error_internal, Toast.LENGTH_LONG).show();
            }
        } else {
            if (TextUtils.equals(resp.getStatus(), "ok")) {
                omsServerKey = resp.getServerKey();
                String omsSeed = resp.getSeed();
                // In every branch that continues, the device key ends as toKey16 of the same
                // identifier getDeviceImei returns. The seed-derived key is used only while
                // existing tokens are read back.
                if (!TextUtils.isEmpty(omsSeed)) {
                    SessionManager.getInstance().getSession()
                            .setDeviceKey(toKey16(omsSeed));
                    TokenStore tokenStore = new TokenStore(this);
                    int length = tokenStore.getTokens().size();
                    if (length > 0 ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            SharedPreferences.Editor editor;
                            // For each index, the token is read with the seed key and then saved
                            // again under the Firebase-id key after removeAt. A token whose URI
                            // fails to parse is logged and, because parsing comes before removeAt,
                            // is left where it was.
                            for (int i = 0; i < length; i++) {
                                SessionManager.getInstance().getSession()
                                        .setDeviceKey(toKey16(omsSeed));
                                String tokenUri = tokenStore.get(i).toString();
                                SessionManager.getInstance().getSession()
                                        .setDeviceKey(toKey16(FirebaseInstanceId.getInstance().getId()));

                                OtpUri otpUri = null;
                                try {
                                    otpUri = new OtpUri(tokenUri);
                                    tokenStore.removeAt(i);
                                    tokenStore.save(otpUri);
                                } catch (OtpUri.InvalidTokenUriException e) {
                                    ErrorLogger.log(e,
                                            "TokenUriInvalid Exception seedGenerator activity.Index:%s",
                                            i);
                                }
                            }
                            editor =
                                    getSharedPreferences("SOTP",
                                            Context.MODE_PRIVATE)
                                            .edit();
                            // The "version" marker is written on Q and newer in every branch,
                            // whether or not any token existed.
                            editor.putString("version", "SUPPORT_ANDROID_10");
                            editor.apply();

                        } else {
                            // Below Q the stored tokens are not rewritten. Only the device key
                            // changes, to the IMEI-derived one.
                            SessionManager.getInstance().getSession().setDeviceKey(
                                    toKey16(getDeviceImei()));
                        }
                    }
                    else {
                        SessionManager.getInstance().getSession().setDeviceKey(
                                toKey16(getDeviceImei()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            SharedPreferences.Editor editor;
                            editor =
                                    getSharedPreferences("SOTP",
                                            Context.MODE_PRIVATE)
                                            .edit();
                            editor.putString("version", "SUPPORT_ANDROID_10");
                            editor.apply();
                        }
                    }

                }
                else {
                    // An empty seed is handled the same way as having no tokens.
                    SessionManager.getInstance().getSession().setDeviceKey(
                            toKey16(getDeviceImei()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        SharedPreferences.Editor editor;
                        editor =
                                getSharedPreferences("SOTP",
                                        Context.MODE_PRIVATE)
                                        .edit();
                        editor.putString("version", "SUPPORT_ANDROID_10");
                        editor.apply();
                    }
                }


                // Without a session key and IV nothing below runs: the server key, the number and
                // the login flag are not saved, even though the device key and tokens may already
                // have been rewritten above.
                if(SessionManager.getInstance().getSession() == null ||
                        SessionManager.getInstance().getSession().getKey() == null ||
                        SessionManager.getInstance().getSession().getIv() == null
                ){
                    Toast.makeText(this, R.string.logout_login_occationally, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Encrypt received server key and store in preferences
                String key = SessionManager.getInstance().getSession()
                        .getKey();
                String totp_key = AesCipherUtil.encryptAes(key, omsServerKey, new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes()));
                // The number is stored under the same session key and IV that
                // AskMobileNumberActivity uses to decrypt MOBILE_NO.
                String encrypt = AesCipherUtil.encryptAes(key, mobileNo, new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes()));
                SharedPreferences.Editor editor =
                        getSharedPreferences("SOTP", Context.MODE_PRIVATE).edit();

                editor.putString("SERVER_KEY", totp_key);
                editor.putString("MOBILE_NO", encrypt);
                editor.putString("UPDATE_APP_VERSION", "UPDATE_APP_VERSION");
                // APP_VERSION matches the literal used in AskMobileNumberActivity, so the two must
                // change together.
                editor.putFloat("APP_VERSION", Float.parseFloat("1.9"));
                editor.putString("UPDATE_HASH", "UPDATE_HASH");
                editor.apply();
                // The session is marked logged in only after the preference edits have been
                // queued, just before the token list opens.
                SessionManager.getInstance().getSession().setLoggedIn(true);
                startActivity(new Intent(KeyExchangerActivity.this, FragmentPagerSupport.class));
            } else {
                Toast.makeText(this, resp.getMessage() + ":" + resp.getStatus(),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * This replaces the field text only. The code is checked when confirm is pressed.
     */
    private void setCode(String msg) {
        code.setText(msg);

    }

    @Override
    public void onFailure(Call<ActivateResponse> call, Throwable t) {
        ErrorLogger.log(t, "onFailure keyExchange activity service");
        Toast.makeText(this, R.string.error_CallingWebService, Toast.LENGTH_LONG).show();
    }

    private String toKey16(String str) {
        // A device without an identifier gets the padding alone, as LoginActivity gives it.
        if (str == null) {
            str = "";
        }
        // Input longer than 16 keeps its first 16 characters. Shorter input is left-padded with
        // 'A', then every non-alphanumeric character becomes 'A'. For example, "abc-123" becomes
        // "AAAAAAAAAabc-123" and then "AAAAAAAAAabcA123".
        return (str.length() > 16 ? str.substring(0, 16)
                : String.format("%16s", str).replaceAll(" ", "A"))
                .replaceAll("[^A-Za-z0-9]", "A");
    }

    private void onConfirmClicked(View v) {
        validator.validate();
    }
}
