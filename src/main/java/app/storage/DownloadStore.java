package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseObject;

/**
 * When each pack was last downloaded, by product id.
 */
public class DownloadStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.downloads", Context.MODE_PRIVATE);
    }

    /**
     * Records the pack of the given DownloadPackAndroid row as downloaded now.
     */
    public static void saveDownload(Context context, ParseObject download) {
        prefs(context).edit().putLong(download.getString("productIDGoogle"), System.currentTimeMillis()).apply();
    }

    /**
     * Milliseconds since the epoch, or 0 for a pack never downloaded.
     */
    public static long getDownloadTime(Context context, String productId) {
        return prefs(context).getLong(productId, 0);
    }
}
