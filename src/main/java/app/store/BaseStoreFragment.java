/*
 * Base class for store fragments. It holds the hosting StoreActivity from onAttach to onDetach,
 * and most of its methods delegate to that activity for product lists, purchases, billing and SKU
 * prices. It also derives the button label and the status text for a SKU by combining its
 * purchased, update-available, free and price state. SKUs are matched against the
 * "productIDGoogle" field of the primary product list.
 */
package app.store;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import app.fragments.BaseFragment;
import app.util.AnalyticsTracker;
import app.util.DialogUtils;
import app.util.Logger;
import app.util.PackStatus;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.StoreActivity;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import app.billing.SkuDetails;
import app.storage.PurchaseStore;

/**
 * Provides access to all the shared facilities that all Store Fragments share,
 * especially such as purchasing items
 */
public class BaseStoreFragment extends BaseFragment {
    /**
     * Null before onAttach and after onDetach, so the delegating methods work only while the
     * fragment is attached.
     */
    protected StoreActivity storeActivity;

    /**
     * Helper for the StoreFragment subclasses to set their data
     *
     * @param index    The index of the object whose data needs to be displayed
     * @param fragment The fragment that needs to be provided set using,
     *                 {@link Fragment#setArguments(Bundle)}
     */
    protected static void setIndexArgument(int index, BaseFragment fragment) {
        // Subclasses read this index back from "extra_index" in onCreate; PackFragment uses it to
        // pick its pack from getCatalog.
        Bundle bundle = new Bundle();
        bundle.putInt("extra_index", index);

        fragment.setArguments(bundle);
    }

    public void refresh() {
    }

    protected void showDownloadDialog(String message) {
        storeActivity.showDownloadDialog(message);
    }

    protected List<ParseObject> getPacks() {
        return storeActivity.getPurchasedProducts();
    }

    protected String getActionLabel(String sku) {
        // Computed first but used only as the fallback. The checks below take priority.
        String statusText = getStatusText(sku);

        // Update beats download. Download is offered only for purchased packs that PurchaseStore
        // does not contain. A purchased pack that is in PurchaseStore and has no update falls
        // through to the status text, which is "already bought".
        if (isPurchased(sku) && isUpdateAvailable(sku)) {
            return getString(R.string.button_update);
        }
        if (isPurchased(sku) && !isFree(sku)) {
            return getString(R.string.button_download);

        }
        return statusText;

    }

    protected List<ParseObject> getFreePacks() {
        return storeActivity.getAvailableProducts();
    }

    protected List<ParseObject> getAllItems() {
        // Copies the primary list, so the addAll below changes only this new list and not the
        // activity's lists.
        List<ParseObject> items = new ArrayList<>(storeActivity.getPrimaryProducts());
        items.addAll(storeActivity.getSecondaryProducts());
        return items;
    }

    protected ParseObject findProductBySku(String sku) {
        // Searches only the primary products, comparing case-insensitively. It returns the first
        // match, or null if nothing matches.
        for (ParseObject pack : getCatalog()) {
            if (pack.getString("productIDGoogle")
                    .equalsIgnoreCase(sku)) {
                return pack;
            }
        }
        return null;
    }

    protected List<ParseObject> getCatalog() {
        return storeActivity.getPrimaryProducts();
    }

    /**
     * @return Status text for the given SKU
     */
    protected String getStatusText(String sku) {
        // The order matters. An update takes priority over "bought", and this free check uses
        // PackStatus rather than PurchaseStore. When no SkuDetails exist, for example because
        // prices have not loaded, the pack shows as not available.
        if (TextUtils.isEmpty(sku)) return getString(R.string.not_available);
        if (isUpdateAvailable(sku)) return getString(R.string.update_available);
        if (isPurchased(sku)) return getString(R.string.already_bought);
        if (PackStatus.isFree(sku))
            return getString(R.string.free);

        SkuDetails skuDetails = getSkuDetails(sku);
        if (skuDetails != null) {
            return skuDetails.getPrice();
        } else {
            return getString(R.string.not_available);
        }
    }

    public PurchaseManager getPurchaseManager() {
        return storeActivity.getPurchaseManager();
    }

    public BillingHelper getBillingHelper() {
        return storeActivity.getBillingHelper();
    }

    protected SkuDetails getSkuDetails(String sku) {
        return storeActivity.getSkuDetails(sku);
    }

    protected List<ParseObject> getRankedPacks() {
        return storeActivity.getRankedProducts();
    }

    protected boolean isFree(String sku) {
        return PurchaseStore.contains(getActivity(), sku);
    }

    protected boolean isPurchased(String sku) {
        return storeActivity.isProductPurchased(sku);
    }

    public void onBillingError(int error) {
        // Codes not listed here are ignored. Code 4 also closes the activity after showing its
        // toast.
        switch (error) {
            case ParseException.SCRIPT_ERROR:
                DialogUtils.showToast(getActivity(), getString(R.string.error_need_restore));
                break;
            case 3: {
                DialogUtils.showToast(getActivity(), getString(R.string.error_cant_download));
                break;
            }
            case 4: {
                DialogUtils.showToast(getActivity(), getString(R.string.error_billing_setup));
                getActivity().finish();
                break;
            }

        }
    }

    public void onStoreReady() {

    }

    protected void purchasePack(ParseObject pack) {
        storeActivity.purchaseProduct(pack);
    }

    protected boolean isUpdateAvailable(String sku) {
        // pack is null when the SKU is not in the catalog, and it is passed on to the purchase
        // manager as it is.
        ParseObject pack = findProductBySku(sku);
        return getPurchaseManager().isUpdateAvailable(getBaseActivity(), pack);
    }

    protected void restorePurchases() {
        storeActivity.queryPurchases();
    }

    protected void trackItemView(int position) {
        // position indexes the primary product list, the same list that getCatalog gives
        // PackFragment.
        ParseObject product = getCatalog().get(position);
        String sku = product.getString("productIDGoogle");
        Logger.log(BaseStoreFragment.class, "sku track: " + sku);
        AnalyticsTracker.trackStorePackOpened(getActivity(), sku);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means these fragments can only be hosted by StoreActivity.
        storeActivity = (StoreActivity) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        storeActivity = null;
    }
}
