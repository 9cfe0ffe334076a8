/*
 * Registers the user's app password and then hands off to SMS verification. Two Saripaar validator
 * holders wrap the same password and confirmation fields. The simple-password checkbox picks which
 * holder runs, and both report to this activity. On success, the SHA-256 hex digest is stored as
 * SHA256_PASSWORD in the SOTP preferences, which is the form LoginActivity compares against, and a
 * SeedToken holding the password becomes the session. onCreate also warns when automatic time is
 * off, checks the version when online and starts FetchDateTask.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;
import java.util.Objects;

import base.SecureActivity;
import org.apache.commons.codec.digest.DigestUtils;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.setting.VersionActivity;
import net.dradalix.isc.sotp.manager.FetchDateTask;
import net.dradalix.isc.sotp.manager.SessionManager;
import token.SeedToken;

/**
 * Acts as listener for both validator holders; the activity's own fields carry no validation
 * annotations.
 */
public class RegisterActivity extends SecureActivity implements Validator.ValidationListener {

    private SimpleFormValidator simpleFormValidator;
    private ComplexFormValidator complexFormValidator;
    private EditText password, confirmPassword;
    private CheckBox simplePasswordChk;
    /**
     * Assigned only as a side effect of isNetworkAvailable.
     */
    private Application application;

    /**
     * Uses the same connectivity test as the login screen: Wi-Fi, cellular or Ethernet on Android
     * 6 and later, and NetworkInfo before that.
     */
    private Boolean isNetworkAvailable(Application application) {
        this.application = application;
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network networkCapability = connectivityManager.getActiveNetwork();
            if (networkCapability == null) return false;
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(networkCapability);
            if (actNw != null) {
                return (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        } else {
            // Else it will give deprecation warning
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * A missing AUTO_TIME setting reads as 0 and counts as off.
     */
    private boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onNewIntent(getIntent());
        setContentView(R.layout.register);

        password = findViewById(R.id.password);
        confirmPassword = findViewById(R.id.confirm_password);
        simplePasswordChk = findViewById(R.id.simple_password_chk);
        Button btnRegister = findViewById(R.id.register_btn);

        Objects.requireNonNull(getSupportActionBar());
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        // Both holders wrap the same two EditTexts, so toggling the checkbox only changes which
        // rules run on the next tap.
        complexFormValidator = new ComplexFormValidator(password, confirmPassword, this);
        simpleFormValidator = new SimpleFormValidator(password, confirmPassword, this);
        btnRegister.setOnClickListener(this::validateForm);
        findViewById(R.id.installation_guide).setOnClickListener(this::openInstallationGuide);
        findViewById(R.id.faq_guide).setOnClickListener(this::openFaq);

        // The dialog ignores back and outside taps; only its button closes it.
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

        // Runs the same automatic version check as the login screen, and only when online.
        if (isNetworkAvailable(this.getApplication())) {
            VersionActivity versionActivity = new VersionActivity(this, true);
            versionActivity.checkVersion();
        }

        new FetchDateTask(this).execute();
    }

    /**
     * Reached from either validator holder. The password is kept on disk only as its SHA-256 hex
     * digest, while the plain text goes into the session token for the SMS step.
     */
    @Override
    public void onValidationSucceeded() {
        String userPassword = password.getText().toString();

        // Store hashed password to sharedPreference
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String passwordHash = DigestUtils.sha256Hex(userPassword);
        editor.putString("SHA256_PASSWORD", passwordHash);
        // apply writes to disk asynchronously, but reads in this process see the new hash at once.
        editor.apply();

        // Create Seed token of user password
        SeedToken token = new SeedToken();
        token.setPassword(userPassword);
        SessionManager.getInstance().setSession(token);

        Intent intent = new Intent(RegisterActivity.this, SmsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Errors go to SecureActivity's handler; unlike login, failed attempts here are not
        // counted.
        super.onValidationFailed(errors);
    }

    private void validateForm(View v) {
        // The checkbox is read on each tap, so the rules follow its state at the moment the form
        // is submitted.
        if (simplePasswordChk.isChecked()) {
            simpleFormValidator.validate();
        } else {
            complexFormValidator.validate();
        }
    }

    private void openInstallationGuide(View v) {
        Intent intent = new Intent();
        // The target is named by package and class strings, so a renamed activity fails only at
        // run time.
        intent.setClassName("net.dradalix.isc.sotp", "net.dradalix.isc.sotp.activities.setting.PublicGuidanceActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // без этого ошибка и он не запуститься
        getApplicationContext().startActivity(intent);
    }

    private void openFaq(View v) {
        Intent intent = new Intent();
        intent.setClassName("net.dradalix.isc.sotp", "net.dradalix.isc.sotp.activities.setting.PublicFaqActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // без этого ошибка и он не запуститься
        getApplicationContext().startActivity(intent);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Simple rule set: at least 8 characters under Saripaar's ALPHA_NUMERIC scheme, plus a
     * matching confirmation.
     */
    static class SimpleFormValidator {
        private final Validator validator;

        @SuppressLint("NonConstantResourceId")
        @Password(min = 8, messageResId = R.string.validation_Simple_Password, scheme = Password.Scheme.ALPHA_NUMERIC)
        private EditText password;

        @SuppressLint("NonConstantResourceId")
        @ConfirmPassword(messageResId = R.string.validation_passwordsNotMatch)
        private EditText confirmPassword;

        public SimpleFormValidator(EditText password, EditText confirmPassword, Validator.ValidationListener listener) {
            this.password = password;
            this.confirmPassword = confirmPassword;
            // The validator scans this holder rather than the activity, so only the annotations in
            // this class apply, while the activity gets the result as listener.
            validator = new Validator(this);
            validator.setValidationListener(listener);
        }

        public void validate() {
            validator.validate();
        }
    }

    /**
     * Same layout as SimpleFormValidator but with the ALPHA_NUMERIC_MIXED_CASE_SYMBOLS scheme,
     * which asks for mixed-case letters, digits and symbols.
     */
    static class ComplexFormValidator {
        private final Validator validator;

        @SuppressLint("NonConstantResourceId")
        @Password(min = 8, messageResId = R.string.validation_Complex_Password, scheme = Password.Scheme.ALPHA_NUMERIC_MIXED_CASE_SYMBOLS)
        private EditText password;

        @SuppressLint("NonConstantResourceId")
        @ConfirmPassword(messageResId = R.string.validation_passwordsNotMatch)
        private EditText confirmPassword;

        public ComplexFormValidator(EditText password, EditText confirmPassword, Validator.ValidationListener listener) {
            this.password = password;
            this.confirmPassword = confirmPassword;
            validator = new Validator(this);
            validator.setValidationListener(listener);
        }

        public void validate() {
            validator.validate();
        }
    }
}
