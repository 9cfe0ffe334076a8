/*
 * Shows one stored card with its one-time passwords and keeps the code and countdown updated. The
 * TokenRecord arrives as a serialized argument; onCreateView inflates the layout and passes the
 * record to bindCard, which looks up views, renders the card, picks an entry index and calls
 * startTicker. startTicker posts a Runnable to the root view that redraws the code, countdown and
 * button handlers every 100 ms, and each call posts a new one. The fields hold views plus the
 * chosen token and entry, shared by bindCard, the ticker and the delete handler.
 */
package ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.add.SeedGeneratorActivity;
import net.dradalix.isc.sotp.manager.OtpToken;
import net.dradalix.isc.sotp.manager.OtpUri;
import net.dradalix.isc.sotp.manager.TokenRecord;
import net.dradalix.isc.sotp.manager.TokenStore;

public class OtpFragment extends Fragment {

    private TextView timerView;
    private TextView codeView;
    private Button copyButton;
    private ImageView deleteIcon;
    private Button hideButton;
    private ProgressBar progressBar;
    private RadioGroup passGroup;
    private RadioButton pass1Button;
    private RadioButton pass2Button;
    private View rootView;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Token of the selected entry; the ticker reads its code and remaining value and fetches it
     * again while its code is null.
     */
    private OtpToken currentToken;
    /**
     * Selected entry, used by the delete handler to find the stored record by id.
     */
    private OtpUri selectedSeed;
    /**
     * Index into the record's entries; startTicker reads it, so it must be set before each call.
     */
    private int selectedIndex;

    /**
     * Stores the record under "CARD", the key onCreateView reads back.
     */
    public static OtpFragment newInstance(TokenRecord tokenRecord) {
        OtpFragment fragment = new OtpFragment();
        Bundle args = new Bundle();
        args.putSerializable("CARD", tokenRecord);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor lets the framework recreate the fragment; data comes only through
     * the arguments.
     */
    public OtpFragment(){}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_otp, container, false);
        // Retrieve the TokenRecord from the arguments
        if (getArguments() != null) {
            // Without arguments no views are bound and no ticker starts.
            TokenRecord tokenRecord = (TokenRecord) getArguments().getSerializable("CARD");
            bindCard(tokenRecord);
        }
        return rootView;
    }

    /**
     * Needs rootView already inflated, since every lookup goes through it.
     */
    public void bindCard(TokenRecord seed) {

        passGroup = rootView.findViewById(androidx.appcompat.R.id.radio);
        pass1Button = rootView.findViewById(R.id.pass1);
        pass1Button.setTextColor(Color.WHITE);
        pass2Button = rootView.findViewById(R.id.pass2);
        pass2Button.setTextColor(Color.WHITE);

        codeView = rootView.findViewById(R.id.code);
        copyButton = rootView.findViewById(R.id.copy_token);
        copyButton.setTextColor(Color.WHITE);
        hideButton = rootView.findViewById(R.id.hide_token);
        hideButton.setTextColor(Color.WHITE);
        deleteIcon = rootView.findViewById(R.id.delete_icon);
        // May be null; copyToken checks it before setting the clip.
        clipboardManager = (ClipboardManager) rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        progressBar = rootView.findViewById(R.id.progress_circle);

        progressBar.setVisibility(View.VISIBLE);

        timerView = rootView.findViewById(R.id.textTimer);

        // The name is used as the card number, the issuer as the masked key and the card label as
        // the title.
        CardViewBinder.render(rootView, seed.getName(), seed.getIssuer(), seed.getCardLabel());

        List<OtpUri> seedList = seed.getEntries();
        passGroup.setOnCheckedChangeListener((group, checkedId) -> onPassSelected(seedList, seed, group, checkedId));

        // Only the first entry's label is examined, here and in onPassSelected.
        String label = seed.getEntries().get(0).getLabel();
        // With two entries both buttons stay, and the index is 0 if the first label has the pass1
        // marker, else 1.
        if (seedList.size() > 1) {
            selectedIndex = (label.contains("رمز اول")) ? 0 : 1;
        }else {
            // With one entry only the button matching its label is shown and index 0 is used.
            if (label.contains("رمز اول")) {
                pass1Button.setVisibility(View.VISIBLE);
                pass2Button.setVisibility(View.GONE);
            } else {
                pass1Button.setVisibility(View.GONE);
                pass2Button.setVisibility(View.VISIBLE);
            }
            selectedIndex = 0;
        }
        startTicker(seed.getEntries());

    }

    /**
     * Maps the checked button to an entry: pass1 picks 0 if the first label has the pass1 marker,
     * else 1; pass2 does the same with the pass2 marker. Any other id returns without restarting
     * the ticker.
     */
    private void onPassSelected(List<OtpUri> seedList, TokenRecord tokenRecord, RadioGroup radioGroup, int selectedPass) {

        String label = seedList.get(0).getLabel();

        switch (selectedPass) {

            case R.id.pass1:
                selectedIndex = (label.contains("رمز اول")) ? 0 : 1;
                break;
            case R.id.pass2:
                selectedIndex = (label.contains("رمز دوم")) ? 0 : 1;
                break;
            default:
                return;

        }

        startTicker(tokenRecord.getEntries());

    }

    /**
     * Copies the chosen token and entry into fields first so the Runnable and the delete handler
     * see them.
     */
    private void startTicker(List<OtpUri> entries) {


        currentToken = entries.get(selectedIndex).getToken();
        selectedSeed = entries.get(selectedIndex);

        // The Runnable reposts itself through the view, so every redraw runs on the main thread.
        rootView.post(new Runnable() {

            // Copies the plain digits collected in run, without the badges or spacing shown on
            // screen.
            private void copyToken(SpannableStringBuilder codeToCopy, View view) {

                clipData = ClipData.newPlainText("OTP", codeToCopy.toString());
                if (clipboardManager != null) { clipboardManager.setPrimaryClip(clipData); }
                Toast.makeText(getActivity(), R.string.copy_done, Toast.LENGTH_LONG).show();

            }

            // Only hides the view; the ticker keeps updating its text meanwhile.
            private void toggleCodeVisibility(View view) {
                if (codeView.getVisibility() == View.VISIBLE) {
                    codeView.setVisibility(View.GONE);
                    hideButton.setText(R.string.show);
                }else {
                    codeView.setVisibility(View.VISIBLE);
                    hideButton.setText(R.string.hide);
                }
            }

            private void showDeleteDialog(View view) {

                new AlertDialog.Builder(rootView.getContext())
                        .setTitle(R.string.attention)
                        .setMessage(R.string.delete_summary)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(dialog, which))
                        .create()
                        .show();

            }

            // Removes the stored record at the position of the selected entry's id in a fresh
            // TokenStore, then opens SeedGeneratorActivity.
            private void onDeleteConfirmed(DialogInterface dialog, int which) {

                TokenStore tokenStore = new TokenStore(rootView.getContext());
                int index = tokenStore.getTokens().indexOf(selectedSeed.getId());
                tokenStore.removeAt(index);

                Intent intent = new Intent(rootView.getContext(), SeedGeneratorActivity.class);
                startActivity(intent);

                }


            @Override
            public void run() {

                // A null token or code sends control to the else branch, which fetches the token
                // again and retries.
                String code = currentToken == null ? null : currentToken.getCode();
                if (code != null) {

                    SpannableStringBuilder pass = new SpannableStringBuilder();
                    SpannableStringBuilder codeToCopy = new SpannableStringBuilder();

                    // With the pass1 marker only characters 3 to 6 are used, so the code needs at
                    // least six: "12345678" copies "3456" and displays 6 5 4 3, reversed, one
                    // badge each.
                    if (entries.get(selectedIndex).getLabel().contains("رمز اول")) {

                        SpannableString letter;
                        pass1Button.setChecked(true);

                        for (int i = 2; i < 6; i++) {
                            codeToCopy.append(code, i, i + 1);
                        }

                        for (int i = 6; i > 2; i--) {
                            letter = new SpannableString(code.substring(i - 1 , i));
                            letter.setSpan( new RoundedBackgroundSpan(Color.parseColor("#0D47A1"), Color.WHITE), 0, letter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            pass.append(letter);
                            // A non-breaking space keeps the badges apart.
                            pass.append(HtmlCompat.fromHtml("&nbsp;", HtmlCompat.FROM_HTML_MODE_LEGACY));
                        }
                        codeView.setText(pass);

                    }else if(entries.get(selectedIndex).getLabel().contains("رمز دوم")) {

                        SpannableString letter;
                        pass2Button.setChecked(true);

                        // showLength counts the trailing characters to show: "4" on "123456"
                        // starts at 2, copies "3456" and displays 6 5 4 3.
                        String showLength = entries.get(selectedIndex).getShowLength();
                        // an empty show length shows the whole code
                        int startShow = showLength.isEmpty() ? 0 : code.length() - Integer.parseInt(showLength);

                        for (int i = startShow; i < code.length(); i++) {
                            codeToCopy.append(code, i , i + 1);
                        }


                        for (int i = code.length(); i > startShow; i--) {
                            letter = new SpannableString(code.substring(i - 1 , i));
                            letter.setSpan( new RoundedBackgroundSpan(Color.parseColor("#0D47A1"), Color.WHITE), 0, letter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            pass.append(letter);
                            pass.append(HtmlCompat.fromHtml("&nbsp;", HtmlCompat.FROM_HTML_MODE_LEGACY));
                        }
                        codeView.setText(pass);

                    }

                    // Handlers are reset every tick so copy always uses this tick's codeToCopy.
                    copyButton.setOnClickListener(view -> copyToken(codeToCopy, view));
                    hideButton.setOnClickListener(view -> toggleCodeVisibility(view));
                    deleteIcon.setOnClickListener(view -> showDeleteDialog(view));

                    // The bar takes the raw remaining value; the text scales it to 60 with integer
                    // division, e.g. 500 against a max of 1000 shows 30.
                    int remaining = currentToken.getRemaining();
                    progressBar.setProgress(remaining);

                    timerView.setText(String.valueOf(remaining * 60 / progressBar.getMax()));

                    // Redraws every 100 ms while a code is available.
                    rootView.postDelayed(this, 100);

                } else {
                    // Retries on the next queue pass until the entry yields a token with a code.
                    currentToken = entries.get(selectedIndex).getToken();
                    rootView.post(this);
                }
            }
        });
    }

}
