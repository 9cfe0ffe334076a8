/*
 * Turns a seed sent by SMS, plus an eight-digit ATM password, into a stored TOTP token. The save
 * button runs the Saripaar validator over the two annotated fields. Only on success does
 * onValidationSucceeded decrypt the SMS text with session keys, check it against two patterns,
 * build an otpauth URI and pass it to saveToken, which stores it before the OTP list opens.
 */
package net.dradalix.isc.sotp.activities.add;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.IvParameterSpec;

import base.BaseActivity;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenStore;

public class SeedGeneratorActiviry extends BaseActivity implements
		View.OnClickListener, Validator.ValidationListener {
	/**
	 * Decrypted seed: word characters (the secret), a slash, one type digit, a slash and eight
	 * digits; find() lets the match sit inside a longer string.
	 */
	private static final Pattern seedPattern = Pattern
			.compile("(\\w*)/(\\d{1})/(\\d{8})");
	/**
	 * SMS prefix of six digits, a dash, four digits, a dash and one type digit, such as
	 * 123456-7890-1, which is exactly 13 characters long.
	 */
	private static final Pattern prefixPattern = Pattern
			.compile("(\\d{6})-(\\d{4})-(\\d{1})");
	Validator validator;

	@Length(max = 8, min = 8, messageResId = R.string.validation_PasswordLengthIsNotValid)
	@NotEmpty(messageResId = R.string.validation_NotEmpty)
	private EditText atmPassword;

	@Length(max = 170, min = 108, messageResId = R.string.validation_SMSPassNotValid)
	@NotEmpty(messageResId = R.string.validation_NotEmpty)
	private EditText smsPassword;

	/**
	 * Returns true whenever the URI parsed, even without a secret; a parse failure shows a toast,
	 * and both a parse failure and a missing secret finish the activity.
	 */
	private boolean saveToken(final String uri) {
		OtpUri otpUri = null;
		try {
			otpUri = new OtpUri(uri);
		} catch (OtpUri.InvalidTokenUriException e) {
            ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity");
			Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
        }

		// Replace an already stored token with the same URI
		if (otpUri != null) {
			new TokenStore(this).save(otpUri);

		}

		if (otpUri == null || otpUri.getSecret() == null) {
			finish();
		}
		return otpUri != null;
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {

		case R.id.save_btn:

			validator.validate();
			break;

		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
		setContentView(R.layout.seed);

		validator = new Validator(this);
		validator.setValidationListener(this);

		atmPassword = findViewById(R.id.ATMPass);
		smsPassword = findViewById(R.id.SMSPass);

		findViewById(R.id.save_btn).setOnClickListener(this);

	}

	@Override
	public void onValidationFailed(final List<ValidationError> failed) {
		super.onValidationFailed(failed);
	}

	@Override
	public void onValidationSucceeded() {

		// Get the Input
		String inputATMPass = atmPassword.getText().toString().trim();
		String smsPassTemp = smsPassword.getText().toString().trim();
		// Only the last line of the SMS text is used, so a pasted multi-line message works as long
		// as the code is on its final line.
		String[] parts = smsPassTemp.split("\n");
		smsPassTemp = parts[parts.length - 1];
		// The length rule covers the whole text, so the last line may still be shorter than its
		// prefix.
		if (smsPassTemp.length() < 13) {
			Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
			return;
		}

		String smsPrefix = smsPassTemp.substring(0, 13);
		// The ciphertext is joined with the ATM password, both upper-cased, before decryption.
		String secretKey = smsPassTemp.substring(13).toUpperCase()
				+ inputATMPass.toUpperCase();
		SharedPreferences prefs = getSharedPreferences("SOTP",
				android.content.Context.MODE_PRIVATE);
		String serverKey = prefs.getString("SERVER_KEY", "");

		// Decryption needs the session's key and IV; without them the user is told to log in again
		// and nothing is saved.
		if (SessionManager.getInstance().getSession() == null
				|| SessionManager.getInstance().getSession().getKey() == null
				|| SessionManager.getInstance().getSession().getIv() == null) {

			Toast.makeText(this, R.string.logout_login_occationally,
					Toast.LENGTH_LONG).show();

			return;

		} else {
			String key = SessionManager.getInstance().getSession().getKey();
			String iv = SessionManager.getInstance().getSession().getIv();

			// Decryption runs in two steps: the session key is first decrypted with the server key
			// from preferences, and that result then decrypts the joined ciphertext, both steps
			// using the bytes of the session IV.
			secretKey = AesCipherUtil.decryptBase32Aes(
					AesCipherUtil.decryptAes(key, serverKey, new IvParameterSpec(iv.getBytes())),
					secretKey, new IvParameterSpec(iv.getBytes()));
		}

		if (!TextUtils.isEmpty(secretKey)) {

			// Check the format of the decrypted seed and of the SMS prefix
			try {
				final Matcher m = seedPattern.matcher(secretKey);
				final Matcher prefixMatcher = prefixPattern.matcher(smsPrefix);

				if (m.find() && prefixMatcher.find()) {

					String secret = m.group(1);
					String type = null;
					String digits = null;

					// Type digit 1 gives six-digit codes and 2 gives seven-digit codes; any other
					// digit leaves type and digits null.
					if (m.group(2).equals("1")) {

						type = "رمز اول";
						digits = "6";

					} else if (m.group(2).equals("2")) {

						type = "رمز دوم";
						digits = "7";

					}

					// The seed's type digit must equal the prefix's; seed ABC/2/12345678 with
					// prefix 123456-7890-2 passes, while a prefix ending in 1 shows the OTP type
					// error.
					if (prefixMatcher.group(3).equals(m.group(2))) {

						// With prefix 123456-7890-1 the label ends in *123456***7890; the token
						// uses SHA256, a 60-second period and issuer ISC.
						String uri = "otpauth://totp/" + type + "*"
								+ prefixMatcher.group(1) + "***" + prefixMatcher.group(2)
								+ "?secret=" + secret
								+ "&issuer=ISC&algorithm=SHA256&digits="
								+ digits + "&period=60";

						// The OTP list opens only when the token was saved.
						if (saveToken(uri)) {
							Intent intent = new Intent(this,
									FragmentPagerSupport.class);
							startActivity(intent);
						}

					} else {
						Toast.makeText(this, R.string.error_otpType, Toast.LENGTH_LONG).show();
					}

				} else {

					Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {

                ErrorLogger.log(e, "Error in decrepting seed");

				Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, R.string.error_KeyNotValid, Toast.LENGTH_LONG).show();

		}

	}

}
