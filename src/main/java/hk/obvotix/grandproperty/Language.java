package hk.obvotix.grandproperty;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's own language setting, kept in SharedPreferences apart from the system locale.
 * Traditional Chinese (Hong Kong) until another locale is stored.
 */
public class Language {

    private static final String PREFS = "Language";

    public static Locale getLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Locale(prefs.getString("language", "zh"), prefs.getString("country", "HK"));
    }

    /**
     * Stores the locale and applies it to the context's resources, so later lookups through
     * getResources() use it.
     */
    public static void setLocale(Context context, Locale locale) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("language", locale.getLanguage())
                .putString("country", locale.getCountry())
                .apply();
        // This also changes the process-wide default locale, which other locale-dependent
        // formatting picks up.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Resolves the string in the stored locale whatever the context's current configuration. Each
     * call builds a separate configuration context for this.
     */
    public static String MyLocalizedString(Context context, int resId) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getLocale(context));
        return context.createConfigurationContext(config).getResources().getString(resId);
    }

    /** The stored locale's language code, as the servers take it in a "lang" parameter. */
    public static String getLang(Context context) {
        return getLocale(context).getLanguage();
    }
}
