/*
 * Screen that registers a mobile number by asking a web service to send an SMS, then hands the
 * reply to KeyExchangerActivity. A tap on the send button first makes sure four phone and SMS
 * permissions are granted, asking for them if needed. Once they are granted it clicks the button
 * again, so the validator checks the number field. When the number is valid, a JSON body of device
 * details and the number is built and sent through Retrofit. The button stays disabled while the
 * call is in flight, and onResponse or onFailure re-enables it.
 */
package net.dradalix.isc.sotp.activities.security;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import api.ApiClient;
import api.SmsService;
import base.SecureActivity;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.services.vo.SmsResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsActivity extends SecureActivity implements Validator.ValidationListener, View.OnClickListener, Callback<SmsResponse> {
    /**
     * Request code that ties the permission request to its result in onRequestPermissionsResult.
     */
    private static final int PERMISSION_READ_PHONE_STATE_CODE = 0;
    /**
     * Saripaar validator over the annotated fields, which reports back to onValidationSucceeded or
     * onValidationFailed.
     */
    Validator validator;
    /**
     * The number must be non-empty and match "09" plus nine digits, 11 characters in all, for
     * example "09123456789"; later code drops the first character, so this format is needed.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Pattern(regex = "09[0-9]{9}", messageResId = R.string.validation_MobileFormatNotValid)
    private EditText mobileNo;
    private Button sendSmsBtn;

    /**
     * Starts false in each new instance and decides whether a click validates and sends or checks
     * permissions first.
     */
    private boolean isPermitted;

    /**
     * Collects the request fields: epoch milliseconds, model, serial, device type, an identifier,
     * the converted number, OS release, app version and an identifier-type flag.
     */
    private JSONObject buildSmsRequestBody() throws JSONException {
        JSONObject userData = new JSONObject();
        userData.put("currentTime", new Date().getTime());
        userData.put("deviceModel", Build.MODEL);
        String serialNumber = null;
        // Serial source depends on API level: Q and later use ANDROID_ID, falling back to "" with
        // a log entry on any exception; O to P use Build.getSerial(); older use Build.SERIAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                serialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                serialNumber = "";
                ErrorLogger.log(e, "Exception in get Android id");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serialNumber = Build.getSerial();
        } else {
            serialNumber = Build.SERIAL;
        }
        userData.put("deviceSerial", serialNumber);
        userData.put("deviceType", "ANDROID");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNumber = null;
        // On Q and later the "imei" field carries the Firebase instance ID, not a value from
        // TelephonyManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imeiNumber = FirebaseInstanceId.getInstance().getId();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imeiNumber = telephonyManager.getImei();
        } else {
            imeiNumber = telephonyManager.getDeviceId();
        }
        userData.put("imei", imeiNumber);
        // Replaces the leading "0" with "98", for example "09123456789" becomes "989123456789".
        userData.put("mobileNo", "98" + mobileNo.getText().toString().substring(1));
        userData.put("osVersion", Build.VERSION.RELEASE);
        userData.put("appVersion", "1.9");
        // "1" marks that "imei" holds the Firebase instance ID (Q and later), "0" that it came
        // from TelephonyManager.
        userData.put("identifierType", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? "1" : "0");
        return userData;
    }

    /**
     * All four permissions must already be granted; then the flag is set and performClick
     * re-enters onClick, which now runs validation.
     */
    private void checkPermissionsAndSend() {
        if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        ) {
            this.isPermitted = true;
            sendSmsBtn.performClick();
        } else {
            showPermissionRationale();
        }
    }

    /**
     * Asks for all four permissions in one request; its signature matches
     * DialogInterface.OnClickListener so it can serve as a lambda.
     */
    private void requestPhonePermissions(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(SmsActivity.this,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS
                },
                PERMISSION_READ_PHONE_STATE_CODE);
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder;
        // Both branches show the same cancelable dialog, and Yes requests the same four
        // permissions; if the dialog is dismissed nothing is requested and isPermitted stays
        // false.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.access)
                    .setMessage(R.string.permission_phone_state)
                    .setPositiveButton(R.string.yes, (dialog, which) -> requestPhonePermissions(dialog, which));
        } else {
            builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.access)
                    .setMessage(R.string.permission_phone_state)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SmsActivity.this,
                                    new String[]{
                                            Manifest.permission.READ_PHONE_STATE,
                                            Manifest.permission.SEND_SMS,
                                            Manifest.permission.RECEIVE_SMS,
                                            Manifest.permission.READ_SMS
                                    },
                                    PERMISSION_READ_PHONE_STATE_CODE);
                        }
                    });
        }

        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Only the send button is handled; any other view is ignored.
        if (v.getId() == R.id.sendsms_btn) {
            if (isPermitted) {
                validator.validate();
            } else {
                checkPermissionsAndSend();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.sendsms);
        validator = new Validator(this);
        validator.setValidationListener(this);
        //actionbar setting
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        //actionbar end

        mobileNo = findViewById(R.id.mobileNo);

        sendSmsBtn = findViewById(R.id.sendsms_btn);
        sendSmsBtn.setOnClickListener(this);

    }

    @Override
    public void onFailure(Call<SmsResponse> call, Throwable t) {
        sendSmsBtn.setEnabled(true);
        ErrorLogger.log(t, "onFailure sms activity service");
        Toast.makeText(this, R.string.error_CallingWebService, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_PHONE_STATE_CODE:
                // A cancelled request yields an empty array and counts as a denial; success is
                // judged on the first entry, READ_PHONE_STATE, which is first in the requested
                // array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermitted = true;
                    // Re-enters onClick with the flag set, so validation and sending follow.
                    sendSmsBtn.performClick();
                } else {
                    isPermitted = false;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResponse(Call<SmsResponse> call, Response<SmsResponse> response) {
        // Re-enabled first, so every reply unlocks the button whatever its content.
        sendSmsBtn.setEnabled(true);
        SmsResponse smsResponse = response.body();
        // With no body, a successful response is silently ignored, while an error response's body
        // is parsed as JSON and its "messageFa" is shown; a read or parse failure shows a generic
        // error.
        if (smsResponse == null) {
            if (response.isSuccessful()) {
                return;
            }
            try {
                JSONObject jObjError = new JSONObject(response.errorBody().string());
                Toast.makeText(this, jObjError.getString("messageFa"), Toast.LENGTH_LONG).show();
            } catch (JSONException | IOException e) {
                Toast.makeText(this, R.string.error_internal, Toast.LENGTH_LONG).show();
            }
        } else {
            // TextUtils.equals tolerates a null status, which simply falls to the error toast.
            if (TextUtils.equals(smsResponse.getStatus(), "ok")) {
                Intent intent = new Intent(this, KeyExchangerActivity.class);
                // Rebuilds the number from the field's current text with the same conversion used
                // in the request.
                intent.putExtra("mobileNo", "98" + mobileNo.getText().toString().substring(1));
                intent.putExtra("expiryTime", smsResponse.getExpiryTime());
                intent.putExtra("registerCode", smsResponse.getRegisterCode());
                startActivity(intent);
            } else {
                // Shows the server message and status joined by a colon, for example
                // "message:status".
                Toast.makeText(this, smsResponse.getMessage() + ":" + smsResponse.getStatus(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errorList) {
        // Defers error display to SecureActivity.
        super.onValidationFailed(errorList);
    }

    @Override
    public void onValidationSucceeded() {
        // Builds the Retrofit service from ApiClient for this context and sends the JSON body as a
        // string.
        SmsService requestSmsService = ApiClient.getClient(this).create(SmsService.class);
        try {
            Call<SmsResponse> requestSmsCall = requestSmsService.requestSms(buildSmsRequestBody().toString());
            requestSmsCall.enqueue(this);
            // Disabled only after the call is queued, to block duplicate requests until a reply
            // arrives.
            sendSmsBtn.setEnabled(false);
        } catch (JSONException e) {
            // Nothing was sent, so the button is left enabled.
            ErrorLogger.log(e, "JSONException sms activity service");
            sendSmsBtn.setEnabled(true);
        }
    }
}
