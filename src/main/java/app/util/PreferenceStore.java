package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hand-overs between screens: the pack just downloaded in the store, and whether the store's deep
 * link was already opened.
 */
public class PreferenceStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.store", Context.MODE_PRIVATE);
    }

    /**
     * The groupingID of the pack downloaded last, or null once the keyboard has shown it.
     */
    public static String getNewBoughtPackId(Context context) {
        return prefs(context).getString("new_bought_pack", null);
    }

    public static void setNewBoughtPackId(Context context, String groupingId) {
        prefs(context).edit().putString("new_bought_pack", groupingId).apply();
    }

    public static boolean isDeepLinkHandled(Context context) {
        return prefs(context).getBoolean("deep_link_handled", false);
    }

    public static void setDeepLinkHandled(Context context, boolean handled) {
        prefs(context).edit().putBoolean("deep_link_handled", handled).apply();
    }
}
