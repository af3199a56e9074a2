package app.util;

import com.parse.ParseObject;

import java.util.Locale;

import app.billing.Inventory;

/**
 * The rules that sort packs: free or paid, limited-time offers, and what the store says is bought.
 */
public class PackStatus {

    /**
     * Free packs carry "free" in their product id, e.g. com.zenretia.snapon.free_leaves.
     */
    public static boolean isFree(String productId) {
        return productId != null && productId.toLowerCase(Locale.US).contains("free");
    }

    /**
     * Packs offered at no charge, the ones the Free tab lists.
     */
    public static boolean isForSale(String productId) {
        return isFree(productId);
    }

    public static boolean isLimitedTime(ParseObject pack) {
        return pack.getBoolean("limitedTime");
    }

    public static boolean isPurchased(String productId, Inventory inventory) {
        return inventory != null && inventory.hasPurchase(productId);
    }
}
