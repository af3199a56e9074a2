package app.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * How a sticker is handed to a target app.
 */
public class AppUtils {
    /**
     * Chat apps that show stickers on their own background, so transparency is kept for them.
     */
    private static final Set<String> TRANSPARENT_APPS = new HashSet<>(Arrays.asList("com.whatsapp", "org.telegram.messenger"));

    public static boolean isEmptyString(String value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean isTransparentBackground(String packageName) {
        return packageName != null && TRANSPARENT_APPS.contains(packageName);
    }

    /**
     * The chooser (no package) and the transparent apps get the sticker file as it is.
     */
    public static boolean isDirectShareApp(String packageName) {
        return isEmptyString(packageName) || isTransparentBackground(packageName);
    }
}
