/*
 * Seeds the backend for one test. It creates the schemas, wipes earlier rows and config, then
 * uploads one image that every picture field reuses. Next it creates a Pack row and a
 * DownloadPackAndroid row for each of the three product ids and writes the given config. Last, it
 * gives IabHelper a price for the paid pack alone. packIds is shared static state: seed fills it,
 * and tests read it to find each Pack row.
 */
package com.zenretia.snapon.testing;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.billing.IabHelper;
import app.billing.SkuDetails;

/** The store's test data on the backend: a free pack, a paid pack the store sells, a paid pack it does not. */
public final class StoreData {
    public static final String FREE = "com.zenretia.snapon.free_leaves";
    public static final String PAID = "com.zenretia.snapon.robots";
    public static final String UNSOLD = "com.zenretia.snapon.cats";
    /**
     * The same bytes go into every uploaded thumbnail, banner and preview.
     */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** objectId of each pack's Pack row, by product id. */
    public static final Map<String, String> packIds = new HashMap<>();

    /** Seeds the three packs, their download rows (updated at lastUpdate), the config, and the paid pack's price. */
    public static void seed(long lastUpdate, Map<String, Object> config) {
        // Schemas come before reset, so the classes exist with their permissions. Reset then
        // deletes rows and config keys left by an earlier test.
        Backend.ensureSchemas();
        Backend.reset();
        // One upload, referenced by the banner and both preview fields of the free pack.
        Map<String, Object> image = Backend.fileRef(Backend.uploadFile("p.png", PNG, "image/png"));
        pack(FREE, "Leaves", "leaves", 2, List.of("nature", "green"), lastUpdate, Map.of("featured", true,
                "featuredBanner", image, "previewPortrait", image, "previewLandscape", image, "packDesc", "Green leaves. ",
                "packDescHref", "<a href=\"https://example.org/leaves\">More</a>", "copyright", "(c) Leaf Co"));
        pack(PAID, "Robots", "robots", 1, List.of("metal"), lastUpdate, Map.of("limitedTime", true, "packDesc", "Shiny robots."));
        pack(UNSOLD, "Cats", "cats", 0, List.of("pets"), lastUpdate, Map.of());
        // An empty config map leaves the backend with no parameters, since reset dropped them all.
        Backend.setConfig(config);
        // Only PAID gets SkuDetails, so UNSOLD has a Pack row but no price; that is what makes it
        // a pack the store does not sell.
        IabHelper.addSkuDetails(new SkuDetails(PAID, "$0.99"));
    }

    private static void pack(String sku, String name, String group, int rank, List<String> tags, long lastUpdate,
                             Map<String, Object> extra) {
        // Copies extra into a mutable map, since Map.of maps cannot be changed. putAll then
        // overwrites any key in extra that is also one of the standard fields.
        Map<String, Object> fields = new HashMap<>(extra);
        fields.putAll(Map.of("productIDGoogle", sku, "packName", name, "groupingID", group, "rank", rank, "tags", tags,
                "thumbnail", Backend.fileRef(Backend.uploadFile("t.png", PNG, "image/png"))));
        // Keeps the newest objectId per product id; a later seed replaces the entries.
        packIds.put(sku, Backend.create("Pack", fields));
        // Zip entries come in name and content pairs. "images/" with empty text is a folder entry,
        // followed by two files; for robots they are images/robots_1.png and images/robots_2.png,
        // each holding the text "png".
        byte[] zip = Backend.zip("images/", "", "images/" + group + "_1.png", "png", "images/" + group + "_2.png", "png");
        // Both product id fields hold the sku. lastUpdateDate becomes an ISO date from the given
        // milliseconds, for example 1000 gives 1970-01-01T00:00:01Z.
        Backend.create("DownloadPackAndroid", Map.of("productID", sku, "productIDGoogle", sku, "lastUpdateDate",
                Backend.date(lastUpdate), "downloadPack", Backend.fileRef(Backend.uploadFile("pack.zip", zip, "application/zip"))));
    }
}
