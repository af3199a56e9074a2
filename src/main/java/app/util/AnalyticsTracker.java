/*
 * Builds analytics events as Bundles holding a category and, depending on the event, a label or
 * extra fields, then hands each one to sendWithCountry. sendWithCountry adds a country entry and
 * passes the event to sendEvent, which logs it through the Snapon analytics instance. If a country
 * is already stored locally, the event is logged at once on the caller's thread. Otherwise a
 * CountryRequest runs and the event is logged later from its callback, with "NULL" as the country
 * on error or on an empty result. The two sticker trackers send nothing when the image path is
 * empty.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.model.ImageFile;

import app.callback.ConfigCallback;
import app.country.CountryHelper;
import app.country.CountryRequest;
import app.error.ConfigError;

public class AnalyticsTracker {
    /**
     * Every public tracker reaches this through sendWithCountry, so each logged event carries a
     * country entry.
     */
    private static void sendEvent(String eventName, Bundle params) {
        Snapon.getInstance().getAnalytics().logEvent(eventName, params);
    }

    /**
     * The caller picks the event name. The tapped URL goes under "label".
     */
    public static void trackVideoAdTap(final Context context, final String eventName, String url) {
        Bundle params;
        params = new Bundle();
        params.putString("category", "videoAdTap");
        params.putString("label", url);
        sendWithCountry(context, eventName, params);
    }

    public static void trackPackDescriptionLinkTap(final Context context, final String eventName, String url) {
        Bundle params;
        params = new Bundle();
        params.putString("category", "packDescriptionLinkTap");
        params.putString("label", url);
        sendWithCountry(context, eventName, params);
    }

    /**
     * Unlike the tap trackers, the event name is fixed and the pack name becomes the category.
     */
    public static void trackFreePackBought(final Context context, String packName) {
        Logger.debug(AnalyticsTracker.class, "trackFreePackBought: "+packName);
        Bundle params;
        params = new Bundle();
        params.putString("category", packName);
        sendWithCountry(context, "androidFreeDownload", params);
    }

    public static void trackKeyboardOpened(Context context) {
        Bundle params = new Bundle();
        params.putString("category", "appUsage");
        sendWithCountry(context, "keyboardOpened", params);
    }

    public static void trackPackPurchase(Context context, String packName) {
        Bundle params = new Bundle();
        params.putString("category", packName);
        sendWithCountry(context, "androidPackPurchase", params);
    }

    public static void trackPhotoExtensionOpened(Context context) {
        Bundle params = new Bundle();
        params.putString("category", "appUsage");
        params.putString("extensionType", "photoApp");
        sendWithCountry(context, "photoExtensionOpened", params);
    }

    /**
     * The label is the file name after the last '/'. For example, "/data/stickers/cat.png" gives
     * "cat.png". With no '/' in the path, lastIndexOf returns -1, so substring(0) keeps the whole
     * path.
     */
    public static void trackStickerUsage(Context context, ImageFile imageFile) {
        String imagePath = imageFile.getFile().getAbsolutePath();
        // An empty path ends the call, so no event is sent for it.
        if(TextUtils.isEmpty(imagePath)) {
            return;
        }
        String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        Bundle params = new Bundle();
        params.putString("extensionType", "photoApp");
        params.putString("category", imageFile.getBrand());
        params.putString("label", imageName);
        sendWithCountry(context, "stickerUsage", params);
    }

    /**
     * Uses the same "stickerUsage" event name as trackStickerUsage, but carries the target app's
     * bundle id instead of an extensionType entry.
     */
    public static void trackStickerUsageForApp(Context context, ImageFile imageFile, String targetAppBundleId) {
        String imagePath = imageFile.getFile().getAbsolutePath();
        if(TextUtils.isEmpty(imagePath)) {
            return;
        }
        String imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        Bundle params = new Bundle();
        params.putString("targetAppBundleID", targetAppBundleId);
        params.putString("category", imageFile.getBrand());
        params.putString("label", imageName);
        sendWithCountry(context, "stickerUsage", params);
    }

    public static void trackStoreView(Context context) {
        Bundle params = new Bundle();
        params.putString("category", "appUsage");
        sendWithCountry(context, "storeView", params);
    }

    public static void trackStorePackOpened(Context context, String categoryName) {
        Logger.debug(AnalyticsTracker.class, "trackStorePackOpened: "+categoryName);
        Bundle params = new Bundle();
        params.putString("category", categoryName);
        sendWithCountry(context, "storePackView", params);
    }

    /**
     * The bundle is captured by the request callback and filled in only when the callback runs, so
     * in that branch the event is logged after this method has returned.
     */
    private static void sendWithCountry(final Context context, final String eventName, final Bundle bundle) {
        String country = CountryHelper.getCountry(context);
        // If the stored flag is false, or the cached country is empty, a fresh lookup is
        // triggered.
        if(!CountryHelper.hasCountry(context) || TextUtils.isEmpty(country)) { // get country before send event
            new CountryRequest(new ConfigCallback<String>() {
                @Override
                public void onError(ConfigError error) {
                    // A failed lookup still logs the event, with "NULL" as its country.
                    bundle.putString("\u0441ountry", "NULL");
                    AnalyticsTracker.sendEvent(eventName, bundle);
                }

                @Override
                public void onSuccess(String value) {
                    // An empty successful result is also turned into "NULL", so the country entry
                    // is never empty.
                    value = TextUtils.isEmpty(value) ?
                            "NULL" : value;
                    bundle.putString("\u0441ountry", value);
                    AnalyticsTracker.sendEvent(eventName, bundle);
                }
            }).execute();
        } else {
            // Cached path: the country is added and the event logged synchronously, without any
            // request.
            bundle.putString("\u0441ountry", country);
            sendEvent(eventName, bundle);
        }
    }
}
