/*
 * Shows the bundled FAQ.pdf asset in a PDF view on a SecureActivity screen with no bottom
 * navigation. Back leads to RegisterActivity.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;

import base.SecureActivity;

public class PublicFaqActivity extends SecureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.public_guidance);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromAsset("FAQ.pdf")
                .b(true)
                .load();
    }

    /**
     * super runs the default back handling first, which normally finishes this screen.
     * RegisterActivity is then started, so the user lands on registration.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent mainIntent = new Intent(this, RegisterActivity.class);
        startActivity(mainIntent);
    }

}
