/*
 * Base for store screens that own a BillingHelper, which is created and set up in onCreate and
 * destroyed in onDestroy. The screen receives purchase and download events through the
 * PurchaseCallbacks methods. Pack lists come from the helper in two groups, available and
 * secondary, and this class filters them into purchased, for-sale and rank-ordered lists. A single
 * non-cancelable progress dialog tracks downloads, and the finish, error, load, restore and
 * purchase callbacks dismiss it. Subclasses override empty hooks such as onPackDownloaded to
 * react.
 */
package com.zenretia.snapon.ui.activities.abs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.store.PurchaseManager;
import app.store.BillingHelper;
import app.util.PackStatus;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import app.billing.Inventory;
import app.billing.SkuDetails;

import app.callbacks.PurchaseCallbacks;

import app.storage.PurchaseStore;

public class BaseStoreActivity extends BaseActivity implements PurchaseCallbacks
{
    /**
     * At most one is open at a time, because showDownloadDialog dismisses the old one before
     * creating a new one.
     */
    private ProgressDialog downloadDialog;
    /**
     * Null until onCreate; the list and billing methods below dereference it without a check, so
     * they must not be called before then.
     */
    protected BillingHelper billingHelper;

    public List<ParseObject> getPurchasedProducts()
    {
        // Both lists are copied before looping; an owned pack that appears in both lists is added
        // twice.
        List<ParseObject> availables = new ArrayList<>(billingHelper.getAvailablePacks());
        List<ParseObject> secondary = new ArrayList<>(billingHelper.getPacks());


        Inventory inventory = billingHelper.getInventory();
        List<ParseObject> purchasedProducts = new ArrayList<>();
        for (ParseObject parseObject : availables)
        {
            if (parseObject != null)
            {
                String productId = parseObject.getString("productIDGoogle");
                // A pack counts as owned if either the store inventory or the local PurchaseStore
                // record says so, so it stays owned even when the inventory lacks it.
                if (PackStatus.isPurchased(productId, inventory) || isProductPurchased(productId))
                {
                    purchasedProducts.add(parseObject);
                }
            }
        }

        for (ParseObject parseObject : secondary)
        {
            if (parseObject != null)
            {
                String productId = parseObject.getString("productIDGoogle");
                if (PackStatus.isPurchased(productId, inventory) || isProductPurchased(productId))
                {
                    purchasedProducts.add(parseObject);
                }
            }
        }

        return purchasedProducts;

    }


    /**
     * Shows a progress dialog when a pack download starts
     */
    @Override
    public void onDownloadStarted()
    {
        showDownloadDialog("Downloading file..");
    }

    public void dismissDownloadDialog()
    {
        dismissDialog(downloadDialog);
    }

    @Override
    public void onDownloadFinished(String packId, boolean success)
    {
        // The toast is shown and the dialog closed on both outcomes; only a success reaches
        // onPackDownloaded, and then user is always true.
        showMessage(success ? getString(R.string.download_complete) : getString(R.string.download_failed));
        dismissDownloadDialog();
        if (success)
        {
            onPackDownloaded(packId, true);
        }
    }

    /**
     * A pack was downloaded and unpacked; user tells whether the user asked for it.
     */
    public void onPackDownloaded(String packId, boolean user)
    {
    }

    /**
     * The packs and the store's inventory are loaded.
     */
    @Override
    public void onContentLoaded()
    {
        dismissDownloadDialog();
    }

    @Override
    public void onLoadError(int code)
    {
        dismissDownloadDialog();
    }

    public void onLoadFailed()
    {
    }

    @Override
    public void onRefreshData()
    {
    }

    @Override
    public void onDownloadCancelled()
    {
    }

    public void showDownloadDialog(String message)
    {
        dismissDialog(downloadDialog);
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage(message);
        // Not cancelable, so it stays on screen until a billing or download callback dismisses it.
        downloadDialog.setCancelable(false);
        downloadDialog.show();
    }

    public List<ParseObject> getSecondaryProducts()
    {
        return billingHelper.getPacks();
    }

    public List<ParseObject> getAvailableProducts()
    {
        List<ParseObject> availablePacks = billingHelper.getAvailablePacks();
        List<ParseObject> packsForSale = new ArrayList<>();
        for (ParseObject pack : availablePacks)
        {
            if (pack != null)
            {
                String productIdGplay = pack.getString("productIDGoogle");
                // Null entries are skipped, and only packs whose Google product id PackStatus
                // marks as for sale are kept, in a new list.
                if (PackStatus.isForSale(productIdGplay))
                {
                    packsForSale.add(pack);
                }
            }
        }

        return packsForSale;
    }

    public List<ParseObject> getPrimaryProducts()
    {
        return billingHelper.getAvailablePacks();
    }

    public PurchaseManager getPurchaseManager()
    {
        return billingHelper.getBilling();
    }

    public BillingHelper getBillingHelper()
    {
        return billingHelper;
    }

    public SkuDetails getSkuDetails(String productId)
    {
        return billingHelper.getSkuDetails(productId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing helper sees the result first, and only results it does not consume go on to
        // the superclass.
        if (!billingHelper.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate so the loading dialog already exists; this activity is
        // passed for both constructor arguments.
        billingHelper = new BillingHelper(this, this);
        billingHelper.setupBilling();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.d(getClass().getSimpleName(), "Destroying helper.");
        if (billingHelper != null)
        {
            billingHelper.destroyHelper();
        }
        // The download dialog is closed last, so it does not stay attached after the activity is
        // destroyed.
        dismissDialog(downloadDialog);
    }

    @Override
    protected void onPause()
    {
        Snapon.getInstance().inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Here the flag is set before super.onResume, whereas BaseActivity sets it after.
        Snapon.getInstance().inForeground = true;
        super.onResume();
    }

    @Override
    public void onPurchaseError(int errorCode)
    {
        dismissDownloadDialog();
    }

    @Override
    public void onRestoreFinished()
    {
        dismissDownloadDialog();
    }

    @Override
    public void onPurchaseFinished()
    {
        dismissDownloadDialog();
    }


    public List<ParseObject> getRankedProducts()
    {
        List<ParseObject> availableProducts = billingHelper.getAvailablePacks();
        List<ParseObject> rankedProducts = new ArrayList<>();
        if (availableProducts != null && availableProducts.size() > 0)
        {
            // Empty rank slots are filled with the first pack in the list, so the result has
            // exactly maxRank entries and no null gaps.
            ParseObject dummy = availableProducts.get(0);
            int maxRank = 0;
            // find the max first
            for (ParseObject product : availableProducts)
            {
                if (product != null)
                {
                    int rank = product.getInt("rank");
                    // Rank 0 marks an unranked pack and is left out; a pack with rank n goes to
                    // index n-1.
                    if (rank != 0 && maxRank < rank)
                    {
                        maxRank = rank;
                    }
                }
            }

            // create a ranks list filled with dummy
            for (int i = 0; i < maxRank; i++)
            {
                rankedProducts.add(dummy);
            }


            // replace dummy with actual products, shifting the index
            for (ParseObject product : availableProducts)
            {
                if (product != null)
                {
                    int rank = product.getInt("rank");
                    if (rank != 0)
                    {
                        // Example: A has rank 2, B rank 0 and C rank 3, so maxRank is 3 and the
                        // list starts as [A,A,A]. A is set at index 1 and C at index 2, giving
                        // [A,A,C], where slot 0 holds the filler A. When two packs share a rank,
                        // the later one wins.
                        rankedProducts.set(rank - 1, product);
                    }
                }
            }
        }

        return rankedProducts;
    }

    public boolean isProductPurchased(String productId)
    {
        // Reads the locally stored purchase record, separately from the store inventory.
        return PurchaseStore.isPurchased(getApplicationContext(), productId);
    }


    public void purchaseProduct(ParseObject pack)
    {
        billingHelper.buyPack(this, pack, 8301);
    }

    public void queryPurchases()
    {
        billingHelper.restorePurchases();
    }
}
