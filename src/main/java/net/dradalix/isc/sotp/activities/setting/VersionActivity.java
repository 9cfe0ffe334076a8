/*
 * Asks a remote version service which app versions exist, then tells the user in a dialog whether
 * the entry named 1.9 is deprecated, outdated or current. checkVersion builds a JSON body and
 * enqueues the call through Retrofit. The result arrives later in onResponse or onFailure. Both
 * use the context from the two-argument constructor for toasts, string resources and the dialog.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import api.VersionService;

import java.io.IOException;
import java.util.List;

import logging.ErrorLogger;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.services.vo.Version;
import net.dradalix.isc.sotp.services.vo.VersionResponse;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseActivity;

public class VersionActivity extends BaseActivity implements Callback<VersionResponse> {
    /**
     * Context for toasts, resources and the dialog. Only the two-argument constructor sets it.
     */
    private Context mCtx;
    /**
     * When true, the "already latest" dialog is suppressed, so only outdated or deprecated results
     * show a dialog.
     */
    private Boolean alertNewVersion;

    public VersionActivity(Context ctx, Boolean alertNewVersion) {
        mCtx = ctx;
        this.alertNewVersion = alertNewVersion;
    }

    public VersionActivity() {

    }

    public void checkVersion()  {
        // enqueue returns at once, and Retrofit later calls this object back through the Callback
        // methods.
        VersionService versionService = ApiClient.getClient(mCtx).create(VersionService.class);
        try {
            versionService.fetchVersions(buildRequestBody().toString()).enqueue(this);
        } catch (JSONException ex) {
            ErrorLogger.log(ex, "JSONException Version activity service");
        }
    }

    @Override
    public void onFailure(Call<VersionResponse> call, Throwable t) {
        ErrorLogger.log(t, "onFailure Version activity service");
        Toast.makeText(mCtx, R.string.error_CallingWebService, Toast.LENGTH_LONG).show();

    }

    private JSONObject buildRequestBody() throws JSONException {
        JSONObject requestObject = new JSONObject();
        // The request body carries a single field, deviceType, sent as a string.
        requestObject.put("deviceType", "0");

        return requestObject;
    }

    /**
     * Returns the first entry whose name is exactly the string 1.9, or null if there is none.
     */
    private Version findVersion(List<Version> versions) {
        for (Version version : versions) {
            if (version.getVersionName().equals("1.9")) {
                return version;
            }
        }
        return null;
    }

    /**
     * The newest version name, compared part by part as whole numbers, so "1.10" is newer than
     * "1.9". Starts at "1", so with an empty list the result is "1".
     */
    private String getLatestVersion(List<Version> versions) {
        String theLatestVersion = "1";
        for (int i = 0; i < versions.size(); i++) {
            String s = versions.get(i).getVersionName();
            if (compareVersions(s, theLatestVersion) > 0) {
                theLatestVersion = s;
            }
        }
        return theLatestVersion;
    }

    /**
     * Splits both names on dots and compares part by part as ints, treating a missing part as 0.
     * So "1.0" equals "1", and "1.10" against "1.9" compares 10 with 9 and is positive. Every part
     * must parse as an int, or NumberFormatException is thrown.
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }


    @Override
    public void onResponse(Call<VersionResponse> call, Response<VersionResponse> response) {
        VersionResponse serverResponse = response.body();
        if (serverResponse != null) {
            // Only a result of exactly "ok" leads to the version check. Any other result is shown
            // in a toast as message:result.
            if (TextUtils.equals(serverResponse.getResult(), "ok")) {
                String alertMessage = "";
                Version version = findVersion(serverResponse.getVersions());
                String latestVersion = getLatestVersion(serverResponse.getVersions());

                // If the list has no 1.9 entry, no dialog is shown.
                if (version != null) {
                    // Example: 1.9 SUPPORTED with 1.10 in the list gives the not-latest message
                    // naming 1.10. Any status other than SUPPORTED gives the deprecated message.
                    if (version.getStatus().equals("SUPPORTED")) {
                        // Compared part by part, as getLatestVersion does.
                        if (compareVersions(version.getVersionName(), latestVersion) < 0) {
                            alertMessage = mCtx.getResources().getString(R.string.app_is_not_latest_version, latestVersion);
                        } else {
                            if (!alertNewVersion) {
                                alertMessage = mCtx.getResources().getString(R.string.app_is_latest_version);
                            }
                        }
                    } else {
                        alertMessage = mCtx.getResources().getString(R.string.app_is_deprecated);
                    }

                    // The message stays empty only when the app is current and alertNewVersion is
                    // true, and then nothing is shown.
                    if (!alertMessage.isEmpty()) {
                        final Dialog dialog = new Dialog(mCtx);
                        dialog.setTitle(R.string.attention);
                        // The dialog is not cancelable, so only its button closes it.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.dialog);
                        final TextView txt = dialog.findViewById(R.id.text_dialog);
                        txt.setText(alertMessage);
                        Button bt = dialog.findViewById(R.id.btn_dialog);
                        bt.setOnClickListener(v -> dialog.dismiss());
                        dialog.show();
                    }
                }


            } else {
                Toast.makeText(mCtx, serverResponse.getMessage() + ":" + serverResponse.getResult(), Toast.LENGTH_LONG).show();
            }
        } else {
            // A successful response with no body ends silently.
            if (response.isSuccessful()) {
                return;
            }
            JSONObject errorObject;
            try {
                // For an error status, the error body is read as JSON and its messageFa field is
                // shown. If the body is unreadable or the field is missing, the generic internal
                // error is shown instead.
                errorObject = new JSONObject(response.errorBody().string());
                Toast.makeText(mCtx, errorObject.getString("messageFa"), Toast.LENGTH_LONG).show();
            } catch (JSONException | IOException e) {
                Toast.makeText(mCtx, R.string.error_internal, Toast.LENGTH_LONG).show();
            }
        }

    }


}
