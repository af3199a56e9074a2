/*
 * Links the in-app billing client, reached through IabHelper, to the pack data held by
 * PurchaseManager, and reports progress to a PurchaseCallbacks screen. setupBilling must run
 * first. Once setup succeeds and the device is online, PurchaseManager fetches the packs and calls
 * onPacksLoaded, which collects product ids and queries the inventory on a background task.
 * onInventoryReceived then records which ids are already owned and signals onContentLoaded.
 * buyPack, restorePurchases and refresh depend on that helper and inventory, and each download
 * ends in onDownloadFinished or in onLoadError with a numeric code.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.AnalyticsTracker;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PackStatus;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.config.BillingConfig;
import app.billing.IabHelper;
import app.billing.IabResult;
import app.billing.Inventory;
import app.billing.Purchase;
import app.billing.SkuDetails;
import app.callbacks.BillingCallback;
import app.callbacks.PurchaseCallbacks;
import app.storage.PurchaseStore;
import app.callback.ConfigCallback;
import app.error.ConfigError;
import app.tasks.QueryInventoryTask;
import app.tasks.RestorePurchasesTask;

public class BillingHelper implements PurchaseManager.PacksCallback {

    private final String publicKey = BillingConfig.PUBLIC_KEY;
    private final PurchaseCallbacks listener;
    private final Context context;
    /**
     * Appended to in onPacksLoaded and passed as the same list to QueryInventoryTask, which reads
     * it on a background thread.
     */
    private final ArrayList<String> productIds = new ArrayList<>();
    /**
     * Ids the user owns. The list is rebuilt from each inventory and extended when a purchase flow
     * succeeds, so that buyPack sends an owned pack to download instead of to the store.
     */
    private final ArrayList<String> purchasedIds = new ArrayList<>();
    private final PurchaseManager billing;
    private Inventory inventory;
    /**
     * Built lazily by getPacks and getAvailablePacks and then reused. reloadInventory sets both
     * lists to null so the next call builds them again.
     */
    private List<ParseObject> secondaryPacks;
    private List<ParseObject> purchasablePacks;
    /**
     * Created by setupBilling and released by destroyHelper. onActivityResult, buyPack and
     * queryInventory use it directly.
     */
    private IabHelper helper;

    /**
     * PurchaseManager gets this object as its PacksCallback, so its pack fetches report back to
     * onPacksLoaded.
     */
    public BillingHelper(Context context, PurchaseCallbacks listener) {
        this.context = context;
        this.listener = listener;
        this.billing = new PurchaseManager(context, this);
    }

    /**
     * Runs on the main thread through the task's callback. Only ids in productIds are checked, so
     * a purchase that matches none of the loaded packs is not counted as owned.
     */
    private void onInventoryReceived(Inventory inv) {
        inventory = inv;
        purchasedIds.clear();

        for (String productId : productIds) {
            Purchase purchase = inv.getPurchase(productId);

            if (purchase != null && isPurchaseValid(purchase)) {
                Log.d("PurchaseManager", productId + " pack already purchased");
                purchasedIds.add(productId);
            }
        }

        listener.onContentLoaded();
    }

    private boolean isPurchaseValid(Purchase purchase) {
        return true;
    }

    /**
     * On success, every pack's productIDGoogle is collected before the query, because the
     * inventory is asked only about those ids. On failure, code 6 is sent and no query runs.
     */
    @Override
    public void onPacksLoaded(List<ParseObject> packs, ParseException e) {
        if (e == null) {
            for (ParseObject pack : packs) {
                productIds.add(pack.getString("productIDGoogle"));
            }
            queryInventory();
        } else {
            listener.onLoadError(6);
        }
    }

    public void destroyHelper() {
        if (helper != null) {
            Log.d("PurchaseManager", "destroy Helper");
            helper.dispose();
            helper = null;
        } else {
            Log.d("PurchaseManager", "Helper == null");
        }
    }

    /**
     * Marks the product pending before verification and clears the mark only on success. After a
     * failed verification the mark stays, so a later buyPack of this owned pack takes the update
     * check instead of verifying again.
     */
    public void purchase(Purchase purchase, final ParseObject pack, final String productId) {
        PurchaseStore.markPending(context, productId);
        listener.onDownloadStarted();
        billing.verifyPurchase(purchase, pack, new BillingCallback() {
            @Override
            public void onSuccess(boolean isUpdate) {
                PurchaseStore.clearPending(context, productId);
                listener.onDownloadFinished(productId, isUpdate);
            }

            @Override
            public void onError(ParseException e) {
                // A Parse script error is passed on with its own code, and any other failure
                // becomes code 3.
                listener.onLoadError(e.getCode() == ParseException.SCRIPT_ERROR ? ParseException.SCRIPT_ERROR : 3);
            }
        });
    }

    public ParseObject findPack(String productId) {
        return billing.getOwnedByProductId(productId);
    }

    /**
     * Copies PurchaseManager's available packs on the first call and returns that same list
     * afterwards, until reloadInventory clears it.
     */
    public List<ParseObject> getPacks() {
        return secondaryPacks == null ? (secondaryPacks = new ArrayList<>(billing.getAvailablePacks())) : secondaryPacks;
    }

    /**
     * Keeps free packs and those paid packs for which the inventory has SKU details, and drops the
     * rest. If this is called before any inventory arrives, getSkuDetails answers null for every
     * id, so only free packs remain, and that list stays cached until reloadInventory.
     */
    public List<ParseObject> getAvailablePacks() {
        if (purchasablePacks == null) {
            purchasablePacks = new ArrayList<>(billing.getOwnedPacks());

            for (Iterator<ParseObject> iterator = purchasablePacks.iterator(); iterator.hasNext(); ) {
                final String productId = iterator.next().getString("productIDGoogle");
                if (!PackStatus.isFree(productId) && getSkuDetails(productId) == null) {
                    iterator.remove();
                }
            }
        }

        return purchasablePacks;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PurchaseManager getBilling() {
        return billing;
    }

    public SkuDetails getSkuDetails(String productId) {
        return inventory != null ? inventory.getSkuDetails(productId) : null;
    }

    /**
     * helper is used directly, so this needs setupBilling to have run.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks one of three routes. An owned pack with a pending mark is downloaded again only if an
     * update exists, and otherwise gets code 8. An owned pack without the mark is verified with
     * its inventory purchase. A free pack is verified with a null purchase. Any other pack starts
     * the store's purchase flow, whose listener records the id and verifies the new purchase, or
     * sends code 7 on failure.
     */
    public void buyPack(Activity activity, ParseObject pack, int requestCode) {
        final String productId = pack.getString("productIDGoogle");
        final IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    listener.onLoadError(7);
                } else {
                    purchasedIds.add(productId);
                    AnalyticsTracker.trackPackPurchase(context, productId);
                    purchase(purchase, pack, productId);
                }
            }
        };

        try {
            if (purchasedIds.contains(productId)) {
                if (PurchaseStore.hasPending(context, productId)) {
                    if (billing.isUpdateAvailable(context, pack)) {
                        consumePurchase(productId);
                    } else {
                        listener.onLoadError(8);
                    }
                } else {
                    purchase(inventory.getPurchase(productId), pack, productId);
                }
            } else if (PackStatus.isFree(productId)) {
                Logger.log(BillingHelper.class, "AnalyticsHelper trackFreePackBought: " + productId);
                AnalyticsTracker.trackFreePackBought(context, productId);
                purchase(null, pack, productId);
            } else {
                helper.launchPurchaseFlow(activity, productId, requestCode, purchaseFinishedListener, "");
            }
        } catch (Exception e) {
            Log.d("PurchaseManager", " " + e.getMessage());
        }
    }

    /**
     * With no owned ids this finishes at once. Otherwise every purchase in the inventory is
     * verified on a background thread. onRestoreFinished is sent whatever the Boolean result, and
     * only an exception gives code 6.
     */
    public void restorePurchases() {
        if (purchasedIds.size() == 0) {
            listener.onRestoreFinished();
        } else {
            new RestorePurchasesTask(billing, inventory, new ConfigCallback<Boolean>() {
                @Override
                public void onError(ConfigError error) {
                    listener.onLoadError(6);
                }

                @Override
                public void onSuccess(Boolean result) {
                    listener.onRestoreFinished();
                }
            }).execute();
        }
    }

    /**
     * Creates a new IabHelper on each call. A setup failure gives code 4 and being offline gives
     * code 1. When online, both pack fetches start, and onPacksLoaded carries the chain on.
     */
    public void setupBilling() {
        helper = new IabHelper(context, publicKey);
        helper.enableDebugLogging(true);
        helper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("PurchaseManager", "Problem setting up in-app billing: " + result);
                    listener.onLoadError(4);
                    return;
                }

                Log.d("PurchaseManager", "Setup successful. Querying inventory.");

                if (NetworkUtils.isOnline(context)) {
                    billing.fetchOwnedPacks();
                    billing.fetchAvailablePacks();
                } else {
                    listener.onLoadError(1);
                }
            }
        });
    }

    /**
     * Downloads the pack without verifying any purchase. Success clears the pending mark, while
     * failure sends code 3 and leaves the mark set.
     */
    public void consumePurchase(final String productId) {
        listener.onDownloadStarted();
        billing.downloadPack(productId, new BillingCallback() {
            @Override
            public void onSuccess(boolean isUpdate) {
                PurchaseStore.clearPending(context, productId);
                listener.onDownloadFinished(productId, isUpdate);
            }

            @Override
            public void onError(ParseException e) {
                listener.onLoadError(3);
            }
        });
    }

    /**
     * Queries with the current productIds on a background thread. The inventory comes back on the
     * main thread to onInventoryReceived, and a failure sends code 5.
     */
    protected void queryInventory() {
        new QueryInventoryTask(helper, productIds, new ConfigCallback<Inventory>() {
            @Override
            public void onError(ConfigError error) {
                listener.onLoadError(5);
            }

            @Override
            public void onSuccess(Inventory result) {
                onInventoryReceived(result);
            }
        }).execute();
    }

    /**
     * Asks the billing client again and rebuilds the pack lists from the answer.
     */
    public void reloadInventory() {
        // Clearing both caches lets getPacks and getAvailablePacks rebuild from the fresh
        // inventory.
        secondaryPacks = null;
        purchasablePacks = null;
        queryInventory();
    }

    /**
     * Downloads again every installed pack that has an update.
     */
    public void refresh() {
        // Each pack with an update starts its own consumePurchase, so the listener may get several
        // onDownloadStarted and onDownloadFinished pairs.
        for (ParseObject pack : billing.getOwnedPacks()) {
            if (billing.isUpdateAvailable(context, pack)) {
                consumePurchase(pack.getString("productIDGoogle"));
            }
        }
    }

    /**
     * Only forwards onRefreshData to the listener.
     */
    public void openStore() {
        listener.onRefreshData();
    }

}
