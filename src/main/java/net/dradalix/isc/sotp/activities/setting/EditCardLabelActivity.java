/*
 * Edits the label of one card passed in as the serializable extra named card. onCreate shows the
 * card's masked number in Persian digits. If the card has a label, it shows that label plus a
 * field for a new one; otherwise it shows a single field, and firstLabel records which case
 * applies. Save runs the Saripaar validator, and on success updateCardLabel writes the label to
 * the card record and to each of its OTP entries through TokenStore, then opens the OTP list.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.BundleCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;

import java.util.List;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.activities.otplist.FragmentPagerSupport;
import net.dradalix.isc.sotp.activities.setting.cardList.SortableCardListActivity;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenStore;

import base.BaseActivity;

public class EditCardLabelActivity extends BaseActivity implements Validator.ValidationListener, View.OnClickListener{

    /**
     * All three label fields accept 0 to 20 characters, so an empty label passes validation.
     */
    @Length(min = 0, max = 20, messageResId = R.string.validation_LabelLengthIsNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText cardLabel;

    /**
     * True when the card had no label, so onValidationSucceeded reads cardLabel instead of
     * newLabel.
     */
    private Boolean firstLabel;

    @Length(min = 0, max = 20, messageResId = R.string.validation_LabelLengthIsNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText currentLabel;

    @Length(min = 0, max = 20, messageResId = R.string.validation_LabelLengthIsNotValid)
    @SuppressLint("NonConstantResourceId")
    private EditText newLabel;

    private TokenRecord card;

    public TextView mCardNumber;
    Validator validator;

    /**
     * Swaps each ASCII digit for its Persian counterpart and leaves every other character alone;
     * for example, "12-3*" becomes "۱۲-۳*".
     */
    private String toPersianDigits(String numStr) {
        final String[] englishNumbers = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        final String[] persianNumbers = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        for (int i = 0; i < 10; i++)
            numStr = numStr.replace(englishNumbers[i], persianNumbers[i]);
        return numStr;
    }

    private boolean onNavigationItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_seed: {
                intent = new Intent(EditCardLabelActivity.this, SeedGeneratorActivity.class);
                break;
            }
            case R.id.action_otp: {
                intent = new Intent(EditCardLabelActivity.this, FragmentPagerSupport.class);
                break;
            }
            case R.id.action_setting: {
                intent = new Intent(EditCardLabelActivity.this, SettingActivity.class);
                break;
            }
            default:
                return true;

        }
        startActivity(intent);
        return true;
    }

    /**
     * Sets the label on the record, then relabels each entry returned by getEntries and saves that
     * entry individually through TokenStore.
     */
    private void updateCardLabel(TokenRecord tokenRecord, String newLabel){
        tokenRecord.setCardLabel(newLabel);
        List<OtpUri> otps = tokenRecord.getEntries();
        TokenStore tokenStore = new TokenStore(this);
        for (int index = 0; index < otps.size(); index++) {
            otps.get(index).setCardLabel(newLabel);
            tokenStore.save(otps.get(index));
        }
    }
    @Override
    public void onBackPressed() {
        // Back always returns to the card list and finishes this screen.
        startActivity(new Intent(EditCardLabelActivity.this, SortableCardListActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_btn) {
            validator.validate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());

        setContentView(R.layout.edit_card_label);

        validator = new Validator(this);
        validator.setValidationListener(this);

        currentLabel = findViewById(R.id.current_label);
        newLabel = findViewById(R.id.new_label);
        cardLabel = findViewById(R.id.card_label);

        Bundle cardDetails = getIntent().getExtras();

        if (cardDetails != null) {
            card = (TokenRecord) cardDetails.getSerializable("card");
            // The name needs at least six characters for these substrings. For example, name
            // "12345678" with issuer "4321" shows "1234-56**-****-4321".
            String maskedCardNumber = card.getName().substring(0, 4)
                    .concat("-")
                    .concat(card.getName().substring(4, 6))
                    .concat("**-****-")
                    .concat(card.getIssuer());

            String txtCurrentLabel = card.getCardLabel();
            // A stored literal "null" string is treated as no label at all.
            if (txtCurrentLabel != null && txtCurrentLabel.equals("null"))
                txtCurrentLabel = "";

            mCardNumber = findViewById(R.id.card_number);
            mCardNumber.setText(toPersianDigits(maskedCardNumber));

            if (txtCurrentLabel != null && !txtCurrentLabel.isEmpty()) {
                firstLabel = false;
                findViewById(R.id.has_label).setVisibility(View.VISIBLE);
                findViewById(R.id.no_label).setVisibility(View.GONE);

                currentLabel.setText(txtCurrentLabel);
            } else {
                firstLabel = true;
                findViewById(R.id.has_label).setVisibility(View.GONE);
                findViewById(R.id.no_label).setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.save_btn).setOnClickListener(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setItemIconTintList(null);  // DRAW ORIGINAL COLOR
        bottomNavigationView.setOnItemSelectedListener(this::onNavigationItemSelected);

    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
    }

    @Override
    public void onValidationSucceeded() {
        // Picks the field that was visible: cardLabel for a first label, newLabel when replacing
        // an existing one.
        if(firstLabel){
            updateCardLabel(card,cardLabel.getText().toString());
        }else{
            updateCardLabel(card,newLabel.getText().toString());
        }
        // The OTP list opens after saving; this activity is not finished.
        startActivity(new Intent(EditCardLabelActivity.this, FragmentPagerSupport.class));
    }
}
