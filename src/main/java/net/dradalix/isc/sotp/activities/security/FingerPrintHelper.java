package net.dradalix.isc.sotp.activities.security;

import android.app.Activity;
import android.content.Context;

/**
 * Holds what FingerPrintActivity hands over: its context, the activity and whether a password
 * must be entered along with the fingerprint.
 */
public class FingerPrintHelper {
    /**
     * Fixed at construction; activity and needsPassword stay null and false until their setters
     * are called.
     */
    private final Context context;
    private Activity activity;
    private boolean needsPassword;

    public FingerPrintHelper(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setNeedsPassword(boolean needsPassword) {
        this.needsPassword = needsPassword;
    }
}
