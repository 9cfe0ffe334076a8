/*
 * Collects and validates a mobile number, then posts it with device details and an encrypted date
 * to the app-state service. On an "ok" reply it stores the number encrypted and opens the token
 * list. A click on OK runs the validator, whose success callback builds the JSON and enqueues the
 * Retrofit call with this activity as the callback. The session's key and IV from SessionManager
 * are read both to show a previously saved number and to encrypt the new one, so the code expects
 * a session to exist. userKey is set in onCreate (only when a number was saved) and again in
 * buildMobileRequest, and onResponse reads it.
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
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.crypto.spec.IvParameterSpec;

import api.ApiClient;
import api.AppStateService;
import org.apache.commons.codec.binary.Base64;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.services.vo.AppStateResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Prompts user for mobile phone number.
 */

public class AskMobileNumberActivity extends base.BaseActivity
        implements Validator.ValidationListener, View.OnClickListener, Callback<AppStateResponse> {

    /**
     * The validator scans this activity's annotated fields. The rules on mobileNo take effect only
     * when validate() is called.
     */
    Validator validator;

    private String userKey;
    /**
     * The pattern accepts exactly eleven digits starting with 09, for example 09123456789. A blank
     * field is reported by NotEmpty with its own message.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Pattern(regex = "09[0-9]{9}", messageResId = R.string.validation_MobileFormatNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText mobileNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.ask_mobile);

        validator = new Validator(this);
        validator.setValidationListener(this);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        mobileNo = findViewById(R.id.mobileNo);

        findViewById(R.id.ok_btn).setOnClickListener(this);

        // The saved number is AES ciphertext under the session key and IV. The empty default means
        // none was saved, and the field is then left blank.
        String mobile_no = getSharedPreferences("SOTP", Context.MODE_PRIVATE).
                getString("MOBILE_NO", "");

        if (!mobile_no.isEmpty()) {
            String iv = SessionManager.getInstance().getSession().getIv();
            userKey = SessionManager.getInstance().getSession().getKey();
            String phone = AesCipherUtil.decryptAes(userKey, mobile_no, new IvParameterSpec(iv.getBytes()));
            if (phone != null && !phone.isEmpty()) {
                // The stored form carries a two-digit prefix instead of the leading 0. For
                // example, "989123456789" becomes "0" + "9123456789" = "09123456789".
                phone = "0" + phone.substring(2);
                mobileNo.setText(phone);
            }

        }


    }


    @Override
    public void onValidationSucceeded() {
        AppStateService appStateService =
                ApiClient.getClient(this).create(AppStateService.class);
        try {
            // The JSON goes as a string body. The reply arrives later, in onResponse or onFailure.
            appStateService.postAppState(buildMobileRequest().toString()).enqueue(this);
        } catch (JSONException e) {
            ErrorLogger.log(e, "JSONException sms activity service");
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_btn) {
            validator.validate();
        }
    }


    private JSONObject buildMobileRequest() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("currentTime", new Date().getTime());
        json.put("deviceModel", Build.MODEL);

        // Source of deviceSerial by version: ANDROID_ID on Q and newer, where an error is logged
        // and leaves the empty string; Build.getSerial on O to P; the SERIAL field before that.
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
        json.put("deviceType", "ANDROID");
        TelephonyManager telephonyManager = (TelephonyManager) this.
                getSystemService(TELEPHONY_SERVICE);
        String imei ;
        // On Q and newer the "imei" field carries the Firebase instance id. Older versions take
        // the id from TelephonyManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imei = FirebaseInstanceId.getInstance().getId();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imei = telephonyManager.getImei();
        } else {
            imei = telephonyManager.getDeviceId();
        }
        json.put("imei", imei);
        // The leading 0 is dropped and "98" is put in front, so 09123456789 is sent as
        // 989123456789. The validator's pattern guarantees there is a first character to drop.
        json.put("mobileNo", "98" + mobileNo.getText().toString().substring(1));
        json.put("osVersion", Build.VERSION.RELEASE);
        // This literal matches the APP_VERSION float saved in onResponse, so the two must change
        // together.
        json.put("appVersion", "1.9");
        String serverKey = getSharedPreferences("SOTP", Context.MODE_PRIVATE).
                getString("SERVER_KEY", "");
        userKey = SessionManager.getInstance().getSession().getKey();

        String iv = SessionManager.getInstance().getSession().getIv();
        // key16 is the server key kept in preferences, decrypted with the same session key and IV
        // that protect the stored number.
        String key16 = AesCipherUtil.decryptAes(userKey, serverKey, new IvParameterSpec(iv.getBytes()));
        // java.sql.Date.toString gives yyyy-mm-dd in the default time zone. Removing the dashes
        // leaves eight digits in the form yyyymmdd, which is the plaintext encrypted below.
        CharSequence today =  new java.sql.Date(System.currentTimeMillis()).toString().replaceAll("-", "");
        // The IV is built from the sent number: 16 characters, left-padded with 'A'. For example,
        // the 12-character "989123456789" becomes "AAAA989123456789". Longer input keeps its first
        // 16 characters, and any non-alphanumeric character turns into 'A', so getBytes yields
        // exactly 16 bytes.
        String ivMobileNumber = "98" + mobileNo.getText().toString().substring(1);
        if (ivMobileNumber.length() > 16) {
            ivMobileNumber = ivMobileNumber.substring(0, 16);
        } else {
            ivMobileNumber = String.format("%16s", ivMobileNumber).replaceAll(" ", "A");
        }
        ivMobileNumber = ivMobileNumber.replaceAll("[^A-Za-z0-9]", "A");
        // The raw AES key is the Base64 encoding of key16's bytes, not key16 itself.
        json.put("encryptedTxt", AesCipherUtil.encryptRawKeyAes(Base64.encodeBase64(key16.getBytes()), today.toString(), new IvParameterSpec(ivMobileNumber.getBytes())));
        // The flag follows the same version test that chose ANDROID_ID and the Firebase id above:
        // "1" on Q and newer, "0" otherwise.
        json.put("identifierType", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "1" : "0");

        return json;
    }

    @Override
    public void onResponse(Call<AppStateResponse> call, Response<AppStateResponse> response) {
        // With no parsed body, a successful empty reply ends silently. Otherwise the error body's
        // messageFa is shown, and a parse or read failure shows the generic internal error
        // instead.
        AppStateResponse resp = response.body();
        if (resp == null) {
            if (response.isSuccessful()) {
                return;
            }
            try {
                String message = new JSONObject(response.errorBody().string()).
                        getString("messageFa");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } catch (JSONException | IOException e) {
                Toast.makeText(this, R.string.error_internal, Toast.LENGTH_LONG).show();
            }
        } else {

            if (TextUtils.equals(resp.getStatus(), "ok")) {
                // The number is stored in its prefixed form under the session key and IV, which is
                // the form onCreate decrypts. userKey was set by buildMobileRequest for this
                // request.
                String encryptMobile = AesCipherUtil.encryptAes(userKey, "98" + mobileNo.getText().toString().substring(1), new IvParameterSpec(SessionManager.getInstance().getSession().getIv().getBytes()));
                SharedPreferences.Editor editor =
                        getSharedPreferences("SOTP", Context.MODE_PRIVATE).edit();
                editor.putString("MOBILE_NO", encryptMobile);
                editor.putString("UPDATE_APP_VERSION", "UPDATE_APP_VERSION");
                editor.putFloat("APP_VERSION", Float.parseFloat("1.9"));
                editor.apply();
                editor.commit();

                startActivity(new Intent(AskMobileNumberActivity.this, FragmentPagerSupport.class));
            } else {
                // Any status other than "ok" shows the server message and the status, and the user
                // stays on this screen to retry.
                Toast.makeText(this, resp.getMessage() + ":" + resp.getStatus(),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onFailure(Call<AppStateResponse> call, Throwable t) {
        ErrorLogger.log(t, "onFailure ask mobile activity service");
        // A transport failure is logged and reported, and no preference changes.
        Toast.makeText(this, R.string.error_CallingWebService, Toast.LENGTH_LONG).show();
    }
}
