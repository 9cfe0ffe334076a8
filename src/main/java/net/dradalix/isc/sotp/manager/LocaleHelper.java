/*
 * Keeps one process-wide chosen locale and applies it. setLocale stores it and makes it the JVM
 * default. wrapContext reapplies that default and returns a context that uses it: a new
 * configuration context on API 24 and up, or on older versions the same context with its resources
 * updated in place. Until a non-null locale is set, wrapContext returns its argument unchanged.
 */
package net.dradalix.isc.sotp.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public abstract class LocaleHelper {
    private static Locale currentLocale;

    public static void setLocale(Locale newLocale) {
        currentLocale = newLocale;
        if (currentLocale != null) {
            Locale.setDefault(currentLocale);
        }
    }

    public static Context wrapContext(Context baseContext) {
        if (currentLocale != null) {
            Locale.setDefault(currentLocale);
            Resources resources = baseContext.getResources();
            Configuration configuration = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(currentLocale);
                return baseContext.createConfigurationContext(configuration);
            } else {
                configuration.locale = currentLocale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                return baseContext;
            }
        }
        return baseContext;
    }
}
