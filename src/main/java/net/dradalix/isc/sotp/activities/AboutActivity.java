/*
 * Shows the about layout and, each time the activity starts, fills its version text view with the
 * app's version name and version code, formatted through the about_version string resource.
 */
package net.dradalix.isc.sotp.activities;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;
import logging.ErrorLogger;
import net.dradalix.isc.sotp.R;

public class AboutActivity extends BaseActivity {
	/**
	 * Activity life cycle.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
	}

	/**
	 * Activity life cycle.
	 */
	@Override
	@SuppressLint("StringFormatInvalid")
	public void onStart() {
		super.onStart();

		final Resources resources = getResources();

		// Set the version string.
		try {
			// Looks up this app's own package; if the lookup throws NameNotFoundException, the
			// error is logged and the version view keeps whatever text the layout gave it.
			final PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			@SuppressWarnings("deprecation")
			final String version = resources.getString(
					R.string.about_version,
					info.versionName,
					info.versionCode);
			final TextView textVersion = findViewById(R.id.about_version);
			textVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e, "NameNotFoundException about activity");
        }
	}
	
}
