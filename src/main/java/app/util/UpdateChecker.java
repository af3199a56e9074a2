package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.parse.ParseConfig;

/**
 * Compares this build's version code with the config: "androidRequiredVersion" is the oldest
 * version that may still run, "androidLatestVersion" the newest one published.
 */
public class UpdateChecker {

    private static long versionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Without a config no update is required.
     */
    public static boolean isUpdateRequired(Context context, ParseConfig config) {
        return config != null && config.getInt("androidRequiredVersion") > versionCode(context);
    }

    /**
     * A newer version exists and the prompt for it was not shown yet.
     */
    public static boolean shouldShowUpdate(Context context, ParseConfig config) {
        return config != null && config.getInt("androidLatestVersion") > versionCode(context)
                && !AppSettings.isUpdatePromptShown(context);
    }
}
