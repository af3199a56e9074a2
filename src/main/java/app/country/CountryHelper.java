/*
 * Keeps the detected country code in a private preferences file under one key. hasCountry tells
 * whether a value was ever stored, and getCountry answers null until setCountry has run.
 */
package app.country;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's country code, once found, kept for the analytics events.
 */
public class CountryHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.country", Context.MODE_PRIVATE);
    }

    public static boolean hasCountry(Context context) {
        return prefs(context).contains("country");
    }

    public static String getCountry(Context context) {
        return prefs(context).getString("country", null);
    }

    public static void setCountry(Context context, String country) {
        prefs(context).edit().putString("country", country).apply();
    }
}
