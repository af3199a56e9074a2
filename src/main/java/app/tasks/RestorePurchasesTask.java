/*
 * Runs on a background thread through BaseTask and passes each purchase in the inventory, one
 * after another, to PurchaseManager.verifyPurchaseSync.
 */
package app.tasks;

import app.billing.Inventory;
import app.billing.Purchase;
import app.callback.ConfigCallback;
import app.store.PurchaseManager;

/**
 * Verifies each purchase again and installs its pack; the result tells whether all were installed.
 */
public class RestorePurchasesTask extends BaseTask<Boolean> {
    private final PurchaseManager billing;
    private final Inventory inventory;

    public RestorePurchasesTask(PurchaseManager billing, Inventory inventory, ConfigCallback<Boolean> callback) {
        super(callback);
        this.billing = billing;
        this.inventory = inventory;
    }

    @Override
    public Boolean call() throws Exception {
        boolean installed = true;
        for (Purchase purchase : inventory.getAllPurchases()) {
            // The non-short-circuit &= goes on after a failure, so every purchase is still
            // verified. A single false makes the result false, and an empty inventory gives true.
            installed &= billing.verifyPurchaseSync(purchase);
        }
        return installed;
    }
}
