package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Packs the user got, by product id: pending from the start of the purchase until its zip is
 * unpacked, purchased after that.
 */
public class PurchaseStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zenretia.snapon.purchases", Context.MODE_PRIVATE);
    }

    public static void markPending(Context context, String productId) {
        prefs(context).edit().putBoolean(productId, true).apply();
    }

    public static void clearPending(Context context, String productId) {
        prefs(context).edit().putBoolean(productId, false).apply();
    }

    public static boolean hasPending(Context context, String productId) {
        return prefs(context).getBoolean(productId, false);
    }

    public static boolean contains(Context context, String productId) {
        return prefs(context).contains(productId);
    }

    public static boolean isPurchased(Context context, String productId) {
        return contains(context, productId) && !hasPending(context, productId);
    }
}
