/*
 * Coordinates paid image packs with a Parse backend. fetchOwnedPacks and fetchAvailablePacks fill
 * in-memory lists from background tasks. verifyPurchase calls the VerifyReceipt cloud function
 * and, on success, downloads the returned pack and unzips it through ImagePackManager, while
 * DownloadStore records when each pack was installed. Lookups search only the in-memory lists, so
 * verifyPurchaseSync, downloadPack and the update checks need fetchOwnedPacks to have finished
 * first.
 */
package app.store;

import android.content.Context;
import android.text.TextUtils;

import app.billing.Purchase;
import app.error.ConfigError;
import app.callback.ConfigCallback;
import app.callbacks.BillingCallback;
import app.request.AvailablePacksTask;
import app.request.OwnedPacksTask;
import app.storage.DownloadStore;
import app.util.Logger;
import app.util.PackStatus;

import com.zenretia.snapon.model.ParseBundle;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseManager
{
    public interface PacksCallback {
        void onPacksLoaded(List<ParseObject> parseObjects, ParseException parseException);
    }

    private final Context context;

    private final PacksCallback callback;

    /**
     * These lists only grow: each fetch appends, so fetching twice repeats entries.
     */
    private final List<ParseObject> ownedPacks = new ArrayList<>();
    private final List<ParseObject> availablePacks = new ArrayList<>();
    private final List<ParseObject> downloads = new ArrayList<>();

    public PurchaseManager(Context context, PacksCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Fetches the file data in the background and unzips it into groupingID/objectId. The download
     * time is saved only when unzipping succeeds. The callback gets either the success flag or the
     * Parse error.
     */
    private void downloadPackFile(ParseFile file, final ParseObject object, final BillingCallback billingCallback)
    {
        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e == null) {
                    ImagePackManager manager = new ImagePackManager(context);
                    boolean success = manager.unzipPack(data, object.getString("groupingID"), object.getObjectId());

                    if (success) {
                        // The download entry is looked up in the downloads list by the pack's
                        // productIDGoogle.
                        DownloadStore.saveDownload(context, getDownloadByProductId(object.getString("productIDGoogle")));
                    }

                    billingCallback.onSuccess(success);
                } else {
                    billingCallback.onError(e);
                }
            }
        });
    }

    /**
     * Fires UpdateLimitedTime with store "Google"; its result and any error are ignored.
     */
    private void updateLimitedTime(ParseObject object)
    {
        Map<String, String> map = new HashMap<>();
        map.put("productID", object.getString("productIDGoogle"));
        map.put("store", "Google");

        ParseCloud.callFunctionInBackground("UpdateLimitedTime", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
            }
        });
    }

    /**
     * A null purchase sends only the productID. For a limited-time pack, the update call goes out
     * before verification and does not depend on its result.
     */
    public void verifyPurchase(Purchase purchase, final ParseObject object, final BillingCallback billingCallback)
    {
        Map<String, String> map = new HashMap<>();
        map.put("productID", object.getString("productIDGoogle"));

        if (purchase != null) {
            map.put("data", purchase.getData());
            map.put("signature", purchase.getSignature());
        }

        if (PackStatus.isLimitedTime(object)) {
            updateLimitedTime(object);
        }

        ParseCloud.callFunctionInBackground("VerifyReceipt", map, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                // The result is cast before the error check but read only in the success branch.
                Map map = (Map)result;
                if (e != null) {
                    e.printStackTrace();
                    billingCallback.onError(e);
                } else {
                    ParseFile parseFile = (ParseFile)map.get("downloadPack");
                    if (null != parseFile) {
                        downloadPackFile(parseFile, object, billingCallback);
                    } else {
                        // Reached without an error, so onError receives the null e here.
                        billingCallback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Verify a purchase synchronously.
     * @return whether the pack has been downloaded and installed
     */
    public boolean verifyPurchaseSync(Purchase purchase) throws Exception
    {
        ParseObject object = getOwnedByProductId(purchase.getProductId());
        if (object == null) {
            return false;
        }

        Map<String, String> map = new HashMap<>();
        map.put("productID", object.getString("productIDGoogle"));
        map.put("data", purchase.getData());
        map.put("signature", purchase.getSignature());
        final Map result = (Map)ParseCloud.callFunction("VerifyReceipt", map);

        ParseFile packFile = (ParseFile)result.get("downloadPack");
        byte[] data = packFile.getData();

        ImagePackManager manager = new ImagePackManager(context);
        boolean success = manager.unzipPack(data, object.getString("groupingID"), object.getObjectId());

        if (success) {
            DownloadStore.saveDownload(context, getDownloadByProductId(purchase.getProductId()));
        }

        return success;
    }

    /**
     * A linear search returning the first pack whose non-empty productIDGoogle equals sku, or null
     * when none does.
     */
    public ParseObject findByProductId(List<ParseObject> packs, String sku)
    {
        for (ParseObject object : packs) {
            String keySku = object.getString("productIDGoogle");
            if (!TextUtils.isEmpty(keySku) && keySku.equals(sku)) {
                return object;
            }
        }

        return null;
    }

    public ParseObject getDownloadByProductId(String sku)
    {
        return findByProductId(downloads, sku);
    }

    public ParseObject getOwnedByProductId(String productId)
    {
        return findByProductId(getOwnedPacks(), productId);
    }

    public List<ParseObject> getAvailablePacks()
    {
        return availablePacks;
    }

    /**
     * Errors are only logged and the list is left unchanged.
     */
    public void fetchAvailablePacks() {
        new AvailablePacksTask(new ConfigCallback<ParseBundle>() {
            @Override
            public void onError(ConfigError e) {
                String msg = e.getMessage();
                Logger.info(PurchaseManager.class, "error: " + msg);
            }

            @Override
            public void onSuccess(ParseBundle data) {
                availablePacks.addAll(data.getPacksList());
            }
        }).execute();
    }

    public List<ParseObject> getOwnedPacks()
    {
        return ownedPacks;
    }

    public void fetchOwnedPacks() {
        new OwnedPacksTask(new ConfigCallback<ParseBundle>() {
            @Override
            public void onError(ConfigError e) {
                // On failure, the callback gets a null list and a ParseException with code 0.
                if (callback != null) callback.onPacksLoaded(null, new ParseException(0, ""));
            }

            @Override
            public void onSuccess(ParseBundle data) {
                ownedPacks.addAll(data.getPacksList());
                downloads.addAll(data.getDownloadsList());
                if (callback != null) callback.onPacksLoaded(data.getPacksList(), null);
            }
        }).execute();
    }

    /**
     * Whether the pack was downloaded to this device.
     */
    public boolean isOwned(Context context, ParseObject object)
    {
        return DownloadStore.getDownloadTime(context, object.getString("productIDGoogle")) > 0;
    }

    public boolean hasPendingUpdates(Context context)
    {
        if (!ownedPacks.isEmpty()) {
            for (ParseObject object : ownedPacks) {
                if (isUpdateAvailable(context, object)) return true;
            }
        }
        return false;
    }

    /**
     * True only when the pack was installed (a saved time above 0) and the server's lastUpdateDate
     * is later than that time. For example, installed at 1000 ms with lastUpdateDate 2000 ms gives
     * true. The download entry for the sku must already be loaded.
     */
    public boolean isUpdateAvailable(Context context, ParseObject object)
    {
        if (object == null) {
            Logger.debug(PurchaseManager.class, "null");
            return false;
        }

        String sku = object.getString("productIDGoogle");
        long milli = DownloadStore.getDownloadTime(context, sku);
        if (milli > 0) {
            ParseObject parseObject = getDownloadByProductId(sku);
            Date lastUpdateDate = parseObject.getDate("lastUpdateDate");
            Date installDate = new Date(milli);

            Logger.debug(PurchaseManager.class, "date=" + installDate);
            Logger.debug(PurchaseManager.class, "date=" + lastUpdateDate);

            if (lastUpdateDate != null && lastUpdateDate.after(installDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a loaded download entry for productId. When it has no pack file, onError receives a
     * ParseException built from null.
     */
    public void downloadPack(String productId, BillingCallback billingCallback)
    {
        ParseObject downloadBundle = getDownloadByProductId(productId);
        ParseFile packFile = downloadBundle.getParseFile("downloadPack");

        if (packFile != null) {
            ParseObject packObj = getOwnedByProductId(productId);
            downloadPackFile(packFile, packObj, billingCallback);
        } else {
            billingCallback.onError(new ParseException(null));
        }
    }
}
