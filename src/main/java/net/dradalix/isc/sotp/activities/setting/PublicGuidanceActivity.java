/*
 * Shows the bundled help.pdf asset in the same public_guidance layout the FAQ screen uses, without
 * bottom navigation. Back leads to RegisterActivity.
 */
package net.dradalix.isc.sotp.activities.setting;

import android.content.Intent;
import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;

import java.util.Objects;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.activities.security.RegisterActivity;

import base.SecureActivity;

public class PublicGuidanceActivity extends SecureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        setContentView(R.layout.public_guidance);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.isc);

        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromAsset("help.pdf")
                .b(true)
                .load();
    }

    /**
     * The default back handling runs first, then RegisterActivity is started on top.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent mainIntent = new Intent(this, RegisterActivity.class);
        startActivity(mainIntent);
    }
}
