/*
 * Seeds a local Parse backend with the StoreData and Backend test helpers. It then checks
 * ConfigCache's two lifetimes and PurchaseManager's receipt check for a free and a paid pack. The
 * test reaches ConfigCache's private state through field(), which reads a declared field (static
 * when the owner is null) and can also write it. This lets the test age timestamps instead of
 * waiting for hours.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestAccess;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.Backend;
import com.zenretia.snapon.testing.StoreData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import app.billing.Purchase;
import app.callbacks.BillingCallback;

/** The app's data from the Parse backend: ConfigCache, and VerifyReceipt through PurchaseManager. */
public class BackendTest extends AppTest {

    /**
     * Writes only when value is non-null and always returns the field's current value, so a call
     * with null only reads and can never store null.
     */
    private static Object field(Object owner, String name, Object value) throws Exception {
        Field field = ConfigCache.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) field.set(owner, value);
        return field.get(owner);
    }

    @Test
    public void configCacheKeepsPacksTwoMinutesAndConfigFourHoursInItsFile() throws Exception {
        StoreData.seed(1000, Map.of("androidUpdateMessage", "Update me"));
        ConfigCache cache = ConfigCache.getInstance();
        assertEquals("Update me", cache.getConfig().getString("androidUpdateMessage"));
        Backend.setConfig(Map.of("packsOrder", List.of(StoreData.FREE)));
        // The seeded data yields three packs, both from getPacks and from getDownloadPacks.
        assertEquals(3, cache.getPacks().size());
        assertEquals(3, cache.getDownloadPacks().size());
        // The config file's path is read from a static field. Once its parent directory exists,
        // the next getConfig leaves a file whose lastUpdate is positive, and the test reads that
        // back.
        File file = new File((String) field(null, "configPath", null));
        file.getParentFile().mkdirs();
        assertEquals("Update me", cache.getConfig().getString("androidUpdateMessage"));
        JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
        assertTrue(saved.get("lastUpdate").getAsLong() > 0);

        Backend.create("Pack", Map.of("productIDGoogle", "com.zenretia.snapon.free_new", "packName", "New"));
        Backend.setConfig(Map.of("androidUpdateMessage", "Changed"));
        // Right after the backend gains a pack and a new message, both cached answers stay as they
        // were: still 3 packs and "Update me".
        assertEquals(3, cache.getPacks().size());
        assertEquals("Update me", cache.getConfig().getString("androidUpdateMessage"));

        // Moving packsFetchedAt back 121000 ms, just past the two minutes (120000 ms), makes the
        // next getPacks fetch again and see the fourth pack.
        field(cache, "packsFetchedAt", System.currentTimeMillis() - 121000);
        assertEquals(4, cache.getPacks().size());
        // lastUpdate is set to 4 hours and 1 second ago (4 * 3600000 + 1000 ms) and written back.
        // The stored config is then stale, so the fetch returns the backend's "Changed".
        saved.addProperty("lastUpdate", System.currentTimeMillis() - 4 * 3600000 - 1000);
        Files.write(file.toPath(), saved.toString().getBytes());
        field(null, "configFile", null);
        field(null, "instance", null);
        ParseConfig config = ConfigCache.getInstance().getConfig();
        assertEquals("Changed", config.getString("androidUpdateMessage"));

        saved = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
        // lastUpdate of 1 makes the stored config very old. With the SDK cut off by
        // ParseTestAccess.offline the fetch fails, yet "Changed", the last fetched value, is still
        // returned.
        saved.addProperty("lastUpdate", 1);
        Files.write(file.toPath(), saved.toString().getBytes());
        field(null, "configFile", null);
        ParseTestAccess.offline(Snapon.getAppContext());
        assertEquals("Changed", ConfigCache.getInstance().getConfig().getString("androidUpdateMessage"));
    }

    @Test
    public void verifyReceiptGivesFreePacksAndRefusesPaidOnesWithoutAStoredReceipt() throws Exception {
        StoreData.seed(1000, Map.of());
        AtomicReference<List<ParseObject>> loaded = new AtomicReference<>();
        PurchaseManager manager = new PurchaseManager(Snapon.getAppContext(), (packs, e) -> loaded.set(packs));
        manager.fetchOwnedPacks();
        // fetchOwnedPacks answers through its listener, so the test waits until the packs list
        // arrives before looking up owned packs by product id.
        idleUntil(() -> loaded.get() != null);

        AtomicReference<Object> outcome = new AtomicReference<>();
        BillingCallback callback = new BillingCallback() {
            @Override
            public void onSuccess(boolean success) {
                outcome.set(success);
            }

            @Override
            public void onError(ParseException e) {
                outcome.set(e);
            }
        };
        // The free pack is verified with no purchase at all. It succeeds, and its images appear
        // under imagePacks/leaves/<pack id>/images in the storage root.
        manager.verifyPurchase(null, manager.getOwnedByProductId(StoreData.FREE), callback);
        idleUntil(() -> outcome.get() != null);
        assertEquals(true, outcome.get());
        File pack = new File(ImagePackManager.getStorageRoot(Snapon.getAppContext()),
                "imagePacks/leaves/" + StoreData.packIds.get(StoreData.FREE) + "/images/leaves_1.png");
        assertTrue(pack.exists());

        outcome.set(null);
        // The paid pack with a made-up purchase and no stored receipt fails with ParseException
        // code 141. list() returns null for imagePacks/robots, so no pack directory was made.
        manager.verifyPurchase(new Purchase(StoreData.PAID, "data", "made-up"), manager.getOwnedByProductId(StoreData.PAID), callback);
        idleUntil(() -> outcome.get() != null);
        assertEquals(141, ((ParseException) outcome.get()).getCode());
        assertNull(new File(ImagePackManager.getStorageRoot(Snapon.getAppContext()), "imagePacks/robots").list());
    }
}
