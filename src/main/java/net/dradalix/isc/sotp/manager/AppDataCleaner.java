/*
 * Tracks failed unlock attempts in a static counter and wipes the app's stored preferences. The
 * counter lives only in memory, so it starts at 0 in each new process. clearAppData empties three
 * named preference files and then deletes every file in the shared_prefs directory.
 */
package net.dradalix.isc.sotp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import logging.ErrorLogger;

public abstract class AppDataCleaner {

    public static int failedAttempts = 0;

    public static void incrementFailedAttempts() {
        failedAttempts++;
    }

    public static void clearAppData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SOTP", Context.MODE_PRIVATE);
        // commit writes synchronously, so each file is empty before the directory is cleared.
        preferences.edit().clear().commit();

        SharedPreferences tokenStore = context.getSharedPreferences("tokens", Context.MODE_PRIVATE);
        tokenStore.edit().clear().commit();

        SharedPreferences tokenOrder = context.getSharedPreferences("tokenOrder", Context.MODE_PRIVATE);
        tokenOrder.edit().clear().commit();


        try {
            File sharedPreferencesDir = new File(
                    context.getFilesDir().getParent() +
                            "/shared_prefs/");

            // list returns null when the directory is missing; the loop's NullPointerException
            // then lands in the catch and is only logged.
            String[] children = sharedPreferencesDir.list();

            for (int index = 0; index < children.length; index++) {
                new File(sharedPreferencesDir, children[index]).delete();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, "Cannot delete files in shared pref directory");
        }
    }

    public static void setFailedAttempts(int failedAttempts) {
        AppDataCleaner.failedAttempts = failedAttempts;
    }
}
