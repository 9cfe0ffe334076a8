/*
 * Turns an ATM code, typed or scanned, plus an encrypted SMS text into a time-based OTP token and
 * stores it. The save button runs Saripaar validation on the annotated fields;
 * onValidationSucceeded then splits the SMS into a 13-character header and an encrypted body,
 * appends the normalised ATM code to the body, decrypts it with the server key from shared
 * preferences (itself decrypted with the session key and IV), and parses the secret and a type
 * digit. The header's card digits key a lookup in the store's card map, and a label clash can
 * prompt a dialog and a relabel of the card's other entries. saveAndOpenOtpList builds the otpauth
 * URI from fields set along this path, so secret, digits, accountName, showLength, cardLabelText
 * and smsMatcher must all be filled before it runs.
 */
package net.dradalix.isc.sotp.activities.add;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.IvParameterSpec;

import logging.ErrorLogger;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.SettingActivity;
import net.dradalix.isc.sotp.manager.AesCipherUtil;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.SessionManager;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

import base.BaseActivity;

public class SeedGeneratorActivity extends BaseActivity implements Validator.ValidationListener, View.OnClickListener {

    /**
     * Matches the decrypted payload as secret/type/eight digits: group 1 is the secret (word
     * characters, possibly empty), group 2 a single type digit; the eight digits are not read
     * here. Since find() is used, "ABC/1/12345678" is also found inside longer text, giving secret
     * ABC and type 1.
     */
    private static final Pattern serialPattern = Pattern.compile("(\\w*)/(\\d{1})/(\\d{8})");
    /**
     * The 13-character SMS header, for example "123456-7890-1"; groups 1 and 2 become part of the
     * token's account label and the card map key.
     */
    private static final Pattern smsPattern = Pattern.compile("(\\d{6})-(\\d{4})-(\\d{1})");
    /**
     * The header followed by 96 word characters, 6+1+4+1+96 = 108 characters, which equals the
     * SMSPass minimum length.
     */
    private static final Pattern groupedSmsPattern = Pattern.compile("(\\d{6})-(\\d{4})-(\\w{96})");
    /**
     * Exactly eight characters from letters and the digits 2 to 9; 0 and 1 are left out, matching
     * how onValidationSucceeded turns them into O and I.
     */
    private static final Pattern atmCodePattern = Pattern.compile("[a-zA-Z2-9]{8}");
    private String barCode;
    private Matcher tokenMatcher;
    private Matcher smsMatcher;

    /**
     * These four fields are set in onValidationSucceeded from the decrypted payload and read only
     * by saveAndOpenOtpList.
     */
    private String secret;
    private String digits;
    private String accountName;
    private String showLength;
    /**
     * The label is optional: empty passes, and up to 20 characters are allowed.
     */
    @Length(max = 20, min = 0, messageResId = R.string.validation_LabelLengthIsNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText cardLabel;
    private String cardLabelText;
    /**
     * The ATM code must be exactly eight characters.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Length(max = 8, min = 8, messageResId = R.string.validation_PasswordLengthIsNotValid)

    @SuppressLint("NonConstantResourceId")
    private EditText ATMPass;
    /**
     * The length bounds of 108 to 170 apply to the whole text, including any extra lines above the
     * encrypted one.
     */
    @NotEmpty(messageResId = R.string.validation_NotEmpty)
    @Length(max = 170, min = 108, messageResId = R.string.validation_SMSPassNotValid)

    @SuppressLint("NonConstantResourceId")
    private EditText SMSPass;
    Validator validator;
    private ImageView scanBtn;


    private void saveAndOpenOtpList() {

        // Example: accountName A, header "123456-7890-1" gives the label "A*123456***7890";
        // algorithm, issuer and the 60-second period are fixed, while digits, showLength and
        // cardLabelText come from the fields.
        String uriString = "otpauth://totp/" + accountName + "*" + smsMatcher.group(1) + "***" + smsMatcher.group(2)
                + "?secret=" + secret + "&issuer=ISC&algorithm=SHA256&digits=" + digits +
                "&period=60&cardLabel=" + cardLabelText + "&otpShowLength=" + showLength;

        // On a parse failure saveToken has already shown a toast, so the user stays here to
        // correct the input.
        if (!saveToken(uriString))
            return;
        Intent i = new Intent(SeedGeneratorActivity.this, FragmentPagerSupport.class);
        startActivity(i);
    }

    private boolean saveToken(String uriString) {
        OtpUri uri = null;
        try {
            uri = new OtpUri(uriString);
        } catch (OtpUri.InvalidTokenUriException e) {
            ErrorLogger.log(e, "TokenUriInvalid Exception seedGenerator activity");
            Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
            return false;
        }
        TokenStore store = new TokenStore(this);
        store.save(uri);
        return true;
    }

    private void openScanner(View view) {
        Intent i = new Intent(SeedGeneratorActivity.this, ScanBarcodeActivity.class);
        startActivity(i);
    }

    private boolean navigateTo(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.action_seed) {
            intent = new Intent(this, SeedGeneratorActivity.class);
        } else if (itemId == R.id.action_otp) {
            intent = new Intent(this, FragmentPagerSupport.class);
        } else if (itemId == R.id.action_setting) {
            intent = new Intent(this, SettingActivity.class);
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the save button leads to validation; the scan icon has its own listener.
        if (v.getId() == R.id.save_btn) {
            this.validator.validate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        // FLAG_SECURE blocks screenshots and screen recording of the secret entry fields.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.seed);
        this.validator = new Validator(this);
        this.validator.setValidationListener(this);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);
        this.ATMPass = findViewById(R.id.ATMPass);
        this.SMSPass = findViewById(R.id.SMSPass);
        this.SMSPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The listener is removed before setText so its own change does not call
                // afterTextChanged again, and added back at the end.
                SeedGeneratorActivity.this.SMSPass.removeTextChangedListener(this);
                Matcher matcher = SeedGeneratorActivity.groupedSmsPattern.matcher(editable.toString());
                // On a match the whole field is replaced by just the matched header and body,
                // dropping any text around them, such as a message prefix.
                if (matcher.find()) {
                    String sms = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
                    SeedGeneratorActivity.this.SMSPass.setText(sms);
                }
                SeedGeneratorActivity.this.SMSPass.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.cardLabel = findViewById(R.id.card_label);
        scanBtn = findViewById(R.id.imgScan);
        scanBtn.setOnClickListener(this::openScanner);
        findViewById(R.id.save_btn).setOnClickListener(this);

        // The extra is present only when launched from ScanBarcodeActivity; otherwise it is null
        // and the field is left empty for typing.
        barCode = getIntent().getStringExtra("barCode");
        if (barCode != null) {
            // matches() requires the whole scanned text to fit; lower case passes and is
            // upper-cased, so "ab3d5fgh" becomes "AB3D5FGH". Any other text shows a dialog and
            // clears the field.
            if (atmCodePattern.matcher(barCode).matches()) {
                ATMPass.setText(barCode.toUpperCase());
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.attention)
                        .setMessage(R.string.barcode_not_scaned)
                        .setPositiveButton(R.string.confirm, null)
                        .create().show();
                ATMPass.setText("");
            }
        }


        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnItemSelectedListener(this::navigateTo);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
    }

    @Override
    public void onValidationSucceeded() {

        String smsText = SMSPass.getText().toString().trim();
        // Only the last line is used, so lines pasted above the encrypted text are ignored.
        String[] words = smsText.split("\n");
        //main encrypted sms
        String smsMainPass = words[words.length - 1];
        // The length rule covers the whole text, so the last line may still be shorter than its
        // header.
        if (smsMainPass.length() < 13) {
            Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
            return;
        }
        // Example: "123456-7890-1XYZ..." splits into the header "123456-7890-1" and the body
        // "XYZ...".
        String smsSubPass = smsMainPass.substring(0, 13);
        smsMainPass = smsMainPass.substring(13);
        // The ATM code is appended after 0 becomes O and 1 becomes I, so "A0B1C2D3" adds
        // "AOBIC2D3".
        smsMainPass = smsMainPass.toUpperCase() + ATMPass.getText().toString().toUpperCase().replaceAll("0", "O").replaceAll("1", "I");
        SharedPreferences prefs = this.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        // An empty default is used when no server key has been stored.
        String settingKey = prefs.getString("SERVER_KEY", "");

        // Session, key and IV must all be non-null; a missing one shows the same message and stops
        // before any decryption.
        if (null == SessionManager.getInstance().getSession()) {
            Toast.makeText(this, R.string.logout_login_occationally, Toast.LENGTH_LONG).show();
            return;

        } else if (null == SessionManager.getInstance().getSession().getKey()) {
            Toast.makeText(this, R.string.logout_login_occationally, Toast.LENGTH_LONG).show();
            return;

        } else if (null == SessionManager.getInstance().getSession().getIv()) {
            Toast.makeText(this, R.string.logout_login_occationally, Toast.LENGTH_LONG).show();
            return;
        }

        String encryptionKey = SessionManager.getInstance().getSession().getKey();
        String encryptionIv = SessionManager.getInstance().getSession().getIv();
        // The IV string's bytes serve for both decryption steps.
        IvParameterSpec encryptionIvSpec = new IvParameterSpec(encryptionIv.getBytes());

        // Two stages: the session key decrypts the stored server key, which then decrypts the
        // base32 body with the ATM code appended.
        String decryptedSettingKey = AesCipherUtil.decryptAes(encryptionKey, settingKey, encryptionIvSpec);
        String decryptedMainPass = AesCipherUtil.decryptBase32Aes(decryptedSettingKey, smsMainPass, new IvParameterSpec(encryptionIv.getBytes()));


        // An empty or null result is reported as a key error rather than a format error.
        if (TextUtils.isEmpty(decryptedMainPass)) {
            Toast.makeText(this, R.string.error_KeyNotValid, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            tokenMatcher = serialPattern.matcher(decryptedMainPass);
            smsMatcher = smsPattern.matcher(smsSubPass);
            if (tokenMatcher.find() && smsMatcher.find()) {
                secret = tokenMatcher.group(1);

                // Type "1" gives 6 digits with 4 shown, "2" gives 7 digits with 7 shown, and any
                // other digit gives 6 digits with showLength equal to that digit, so "5" gives
                // showLength "5". Types other than "1" share the second account name.
                if (Objects.equals(tokenMatcher.group(2), "1")) {
                    accountName = "رمز اول";
                    digits = "6";
                    showLength = "4";

                } else if (Objects.equals(tokenMatcher.group(2), "2")) {
                    accountName = "رمز دوم";
                    digits = "7";
                    showLength = "7";

                } else {
                    accountName = "رمز دوم";
                    digits = "6";
                    showLength = tokenMatcher.group(2);
                }


            } else {
                Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, "Error in decrepting seed");
            Toast.makeText(this, R.string.error_wrongFormat, Toast.LENGTH_LONG).show();
            return;
        }

        // The key is the header's first two groups joined, so "123456-7890-1" looks up
        // "1234567890"; an empty store skips the lookup.
        TokenRecord existingCard = null;
        TokenStore store = new TokenStore(this);
        if (store.size() != 0)
            existingCard = store.getCardMap().get(smsMatcher.group(1) + smsMatcher.group(2));

        String clashMessage = null;
        if (existingCard != null) {
            //check whether the card already has a different label
            if (!existingCard.getCardLabel().equals(cardLabel.getText().toString())) {
                clashMessage = getResources().getString(R.string.error_card_already_has_label, existingCard.getCardLabel());

            } else {
                cardLabelText = cardLabel.getText().toString();
                saveAndOpenOtpList();
                return;
            }
        }

        if (clashMessage != null) {
            // clashMessage is set only when existingCard is non-null; an empty stored label is
            // overwritten silently, and only a non-empty one asks the user.
            if (!TextUtils.isEmpty(existingCard.getCardLabel())) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.attention);
                alertDialogBuilder.setMessage(clashMessage);
                // Choosing no only closes the dialog, and nothing is saved.
                alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which));

                TokenRecord finalExistingCard = existingCard;
                alertDialogBuilder.setPositiveButton(R.string.yes,
                        (dialog, which) -> confirmLabelOverwrite(finalExistingCard, dialog, which));
                alertDialogBuilder.create().show();
                // Saving now continues only through the yes button, in confirmLabelOverwrite.
                return;

            } else
                updateCardLabels(existingCard, cardLabelText = cardLabel.getText().toString());


        } else
            cardLabelText = cardLabel.getText().toString();

        saveAndOpenOtpList();

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void confirmLabelOverwrite(TokenRecord existingCard, DialogInterface dialog, int which) {
        // The label is read again when yes is tapped, so edits made while the dialog was open
        // count.
        cardLabelText = cardLabel.getText().toString();
        updateCardLabels(existingCard, cardLabelText);
        saveAndOpenOtpList();
    }

    private void updateCardLabels(TokenRecord existingCard, String s) {

        // The new label is also written into every entry's card label, and each entry is saved
        // again.
        existingCard.setCardLabel(s);
        // Each stored entry of the card gets the new label and is saved again, so all codes of one
        // card show the same label.
        List<OtpUri> records = existingCard.getEntries();

        TokenStore store = new TokenStore(this);
        int i = 0;
        while (i < records.size()) {
            records.get(i).setCardLabel(s);
            store.save(records.get(i));
            i++;
        }
    }
}
