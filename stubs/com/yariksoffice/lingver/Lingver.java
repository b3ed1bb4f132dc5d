// Stand-in for the Lingver locale library: sets the app locale on the resources' configuration and keeps the
// choice in SharedPreferences, or follows the system locale.
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Sets the locale only on the resources it is handed, and only when init or a setter runs. Each
 * later activity gets whatever configuration those shared resources hold.
 */
public class Lingver {
    private static Lingver instance;
    private final SharedPreferences preferences;
    /**
     * Captured when the instance is built, so it is the JVM default at that moment;
     * setFollowSystemLocale returns to this value.
     */
    private final Locale systemLocale = Locale.getDefault();

    private Lingver(Application application) {
        preferences = application.getSharedPreferences("lingver", Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the instance with a fresh one. Lingver itself allows a single init per
     * process and throws on a second one.
     */
    public static Lingver init(Application application) {
        instance = new Lingver(application);
        // Applies the saved language at start-up, or the system locale when none is saved.
        instance.apply(application, instance.getLocale());
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver is not initialized");
        return instance;
    }

    public Locale getLocale() {
        String language = preferences.getString("language", null);
        return language == null ? systemLocale : Locale.forLanguageTag(language);
    }

    public void setLocale(Context context, String language) {
        preferences.edit().putString("language", language).apply();
        apply(context, getLocale());
    }

    public void setFollowSystemLocale(Context context) {
        preferences.edit().remove("language").apply();
        apply(context, systemLocale);
    }

    private void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        // Both the given context's resources and the application's are updated, so strings read
        // through either follow the choice.
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
