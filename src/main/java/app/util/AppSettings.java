/*
 * Reads and writes one private preferences file of user settings and one-time flags. Every setter
 * writes with apply(), which queues the disk write while readers in this process see the new value
 * at once. Unset boolean flags read as false, and an unset sticker size reads as 50.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings and the app's one-time flags.
 */
public class AppSettings {
    private static final int DEFAULT_STICKER_SIZE = 50;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.settings", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Slider progress, 0 to 100, that share views start at when a sticker has no saved size.
     */
    public static int getStickerSize(Context context) {
        return prefs(context).getInt("sticker_size", DEFAULT_STICKER_SIZE);
    }

    /**
     * Stores the value as given, with no clamping, so keeping it within the 0-to-100 range stated
     * for getStickerSize is up to the caller.
     */
    public static void setStickerSize(Context context, int size) {
        prefs(context).edit().putInt("sticker_size", size).apply();
    }

    public static boolean isServiceEnabled(Context context) {
        return prefs(context).getBoolean("service_enabled", false);
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        put(context, "service_enabled", enabled);
    }

    public static boolean isSaveEnabled(Context context) {
        return prefs(context).getBoolean("save_enabled", false);
    }

    public static void setSaveEnabled(Context context, boolean enabled) {
        put(context, "save_enabled", enabled);
    }

    public static boolean isFreePacksCopied(Context context) {
        return prefs(context).getBoolean("free_packs_copied", false);
    }

    public static void setFreePacksCopied(Context context, boolean copied) {
        put(context, "free_packs_copied", copied);
    }

    /**
     * Uses one key per group, "installed_" plus the group id, so installing another pack of the
     * same group overwrites the earlier pack id.
     */
    public static void setPackInstalled(Context context, String groupId, String packId) {
        prefs(context).edit().putString("installed_" + groupId, packId).apply();
    }

    public static void setSplashShown(Context context, boolean shown) {
        put(context, "splash_update_shown", shown);
    }

    public static boolean isUpdatePromptShown(Context context) {
        return prefs(context).getBoolean("update_prompt_shown", false);
    }

    public static void setUpdatePromptShown(Context context, boolean shown) {
        put(context, "update_prompt_shown", shown);
    }
}
