// Stand-in for the Play billing client, which no public registry serves: setup succeeds, the
// inventory holds only what a test's own call added, and every purchase flow answers unpaid.
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** What the store knows: empty until a test adds to it. */
    private static final Inventory store = new Inventory();

    private boolean debug;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: a product the store sells. */
    public static void addSkuDetails(SkuDetails details) {
        store.addSkuDetails(details);
    }

    /** For tests only: a purchase the user made. */
    public static void addPurchase(Purchase purchase) {
        store.addPurchase(purchase);
    }

    /** For tests only: forget all products and purchases. */
    public static void clear() {
        store.clear();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /** Answers on the main thread once the caller's current work is done, as a bound service would. */
    public void startSetup(OnSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** No payment can be made here: the flow always ends unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        if (debug) Log.d("IabHelper", "purchase flow for " + sku + ": unpaid");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Unpaid"), null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> skus) {
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (store.hasPurchase(sku)) inventory.addPurchase(store.getPurchase(sku));
            if (querySkuDetails && store.getSkuDetails(sku) != null) inventory.addSkuDetails(store.getSkuDetails(sku));
        }
        return inventory;
    }
}
