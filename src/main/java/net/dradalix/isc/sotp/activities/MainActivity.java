/*
 * An entry screen that never shows content. onCreate rejects rooted devices and builds with an
 * unexpected signing certificate; otherwise it picks the next screen from stored registration data
 * and the session state, then finishes. onDestroy launches that choice, so routing happens only
 * once this activity is finishing. The choice depends on two entries in the private "SOTP"
 * SharedPreferences file and on SessionManager.
 */
package net.dradalix.isc.sotp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.security.LoginActivity;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;
import net.dradalix.isc.sotp.manager.SessionManager;

import com.scottyab.rootbeer.RootBeer;

import base.SecureActivity;
import logging.ErrorLogger;
import org.apache.commons.codec.digest.DigestUtils;

public class MainActivity extends SecureActivity {

    /**
     * Set at most once, in onCreate; it stays null on the rooted and bad-signature paths, so
     * nothing is launched then.
     */
    private Intent nextIntent;

    /**
     * True only when the first signer's certificate, converted by sha256Hex, equals TrueSign
     * ignoring case. A failed package lookup or an empty signer list gives false.
     */
    private boolean hasValidSignature() {
        PackageInfo packageInfo = null;
        try {
            // API 28 and later read signingInfo and earlier versions read the signatures array, so
            // this flag must match the branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                packageInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ErrorLogger.log(ex, "Can not find package name");
            return false;
        }
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
            if (signatures.length > 0) {
                String signatureStr = DigestUtils.sha256Hex(signatures[0].toByteArray());
                ErrorLogger.log(null, "The app sign is: %s", signatureStr);
                return TrueSign.equalsIgnoreCase(signatureStr);
            }
        } else {
            if (packageInfo.signatures.length > 0) {
                String signatureStr = DigestUtils.sha256Hex(packageInfo.signatures[0].toByteArray());
                ErrorLogger.log(null, "The app sign is: %s", signatureStr);
                return TrueSign.equalsIgnoreCase(signatureStr);
            }
        }
        return false;
    }

    /**
     * The expected digest, as 64 hex characters, which is the length sha256Hex gives for a 32-byte
     * SHA-256 digest.
     */
    private static final String TrueSign = "f88296fc1caabef4ded811a09cbf48ccd71cec56dc32f0da23ab7169f08b39c1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if phone is rooted
        RootBeer rootBeer = new RootBeer(this);
        if (rootBeer.isRooted()) {
            Toast.makeText(this, R.string.error_rooted_phone, Toast.LENGTH_LONG).show();
        } else if (hasValidSignature()) {
            // The launching intent goes through onNewIntent before routing.
            onNewIntent(getIntent());
            SharedPreferences sharedPreferences = getSharedPreferences("SOTP", Context.MODE_PRIVATE);
            String registered = sharedPreferences.getString("SERVER_KEY", "");
            String deviceCode = sharedPreferences.getString("FINGER_PRINT_PASSWORD", "");
            // An empty or missing SERVER_KEY sends the user to registration, and this is checked
            // before the session state.
            if (TextUtils.isEmpty(registered)) {
                // navigate to register activity
                nextIntent = new Intent(MainActivity.this, RegisterActivity.class);
            } else {
                if (!SessionManager.getInstance().isSessionActive()) {
                    // A stored FINGER_PRINT_PASSWORD only adds the hasFingerPrint extra; both
                    // branches open LoginActivity.
                    if (!TextUtils.isEmpty(deviceCode)) {
                        // the device has finger print
                        nextIntent = new Intent(MainActivity.this, LoginActivity.class);
                        nextIntent.putExtra("hasFingerPrint", true);
                    } else {
                        // the device do not have finger print
                        nextIntent = new Intent(MainActivity.this, LoginActivity.class);

                    }
                } else {
                    // An active session skips login.
                    nextIntent = new Intent(MainActivity.this, SeedGeneratorActivity.class);
                }
            }
        } else {
            Toast.makeText(this, R.string.error_envalid_appsign, Toast.LENGTH_LONG).show();
        }
        // finish is reached on every branch, so this activity never stays on screen; onDestroy
        // starts the chosen target once.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed without finish having been called,
        // so such a destroy starts nothing.
        if (isFinishing()) {
            if (nextIntent != null) {
                startActivity(nextIntent);
            }
        }
    }

}
