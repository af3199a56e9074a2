/*
 * Robolectric tests that drive StoreActivity through its screens against a backend seeded by
 * StoreData and Backend. Each test builds the activity with open(), which waits until four tabs
 * exist, then reads the PacksFragment list as "name|status|label" strings, opens the pack pager by
 * clicking a row or banner, and presses buttons on pager pages. Results are checked through
 * titles, toasts, dialogs, tab badges, analytics events and what DownloadStore, PurchaseStore and
 * PreferenceStore record. The store field is shared by every helper and is replaced on each open,
 * so helpers always look at the newest activity. Loading runs asynchronously, so tests wait with
 * idleUntil instead of asserting at once.
 */
package com.zenretia.snapon.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.slider.library.SliderLayout;
import com.parse.ParseObject;
import com.zenretia.snapon.R;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.Backend;
import com.zenretia.snapon.testing.StoreData;
import com.zenretia.snapon.ui.activities.StoreActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.IabHelper;
import app.billing.Purchase;
import app.store.PacksFragment;
import app.storage.DownloadStore;
import app.storage.PurchaseStore;
import app.util.BannerSlider;
import app.util.PreferenceStore;

/**
 * idleUntil and events are not declared here and there is no static import for them, so they come
 * from AppTest or a class above it.
 */
public class StoreActivityTest extends AppTest {
    /**
     * Reassigned by open() and by the deep-link test; rows, page, fragmentView and the other
     * helpers all read through it, so they lose track of any earlier activity.
     */
    private StoreActivity store;

    @Before
    public void seed() {
        // Every test starts from the same two seeded packs, Leaves (free) and Robots (paid);
        // anInstalledPackWithANewerDownload reseeds with a time a day ahead of now so the server
        // copy is newer than the local one.
        StoreData.seed(1000, Map.of());
    }

    private StoreActivity open() {
        // setup() runs the activity through create, start and resume, so loading begins before the
        // wait.
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        TabHost tabs = store.findViewById(R.id.tabhost);
        // Four tabs in the widget mark the end of loading; opensWithAProgressDialog relies on this
        // wait to see the loading dialog gone.
        idleUntil(() -> tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 4);
        return store;
    }

    private View fragmentView(String tag) {
        // Throws NullPointerException when no fragment carries the tag, which fails the calling
        // test.
        return store.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Each row of the shown list as "name|status|label" (label "-" when hidden). */
    private List<String> rows() {
        // The list is looked up again on each call, so it follows whichever PacksFragment is
        // current after a tab change, a search or a new open.
        ListView list = fragmentView("PacksFragment").findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView gives a fresh row each time, so earlier bindings never leak into
            // the result; aRecycledRow passes a reused row on purpose.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(R.id.label_text_view);
            // A seeded row reads, for example, "Leaves|Free|Featured", or "Leaves|Already
            // bought|Featured" once that pack is owned.
            rows.add(((TextView) row.findViewById(R.id.pack_text_view)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.price_text_view)).getText() + "|"
                    + (label.getVisibility() == View.VISIBLE ? label.getText() : "-"));
        }
        return rows;
    }

    private void showTab(int index) {
        ((TabHost) store.findViewById(R.id.tabhost)).setCurrentTab(index);
        idleUntil(() -> true);
    }

    /** The view of the pager's page at the given catalog position. */
    private View page(int position) {
        // Pages are matched by their "extra_index" argument, not by list order, because the child
        // fragment manager holds only the pages the pager has created.
        for (Fragment page : store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment").getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("extra_index") == position) return page.getView();
        }
        // Fails with the missing position when the pager has not built that page yet.
        throw new AssertionError("no page " + position);
    }

    private void leavePager() {
        // Back first pops the pager; backLeavesThePager checks that it does not finish the
        // activity.
        store.onBackPressed();
        idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment") == null);
    }

    private void openRow(int position) {
        ListView list = fragmentView("PacksFragment").findViewById(R.id.list);
        // The position doubles as the item id; the clicked view is built fresh, like the rows in
        // rows().
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment") != null);
    }

    @Test
    public void opensWithAProgressDialogThenListsThePacksInFourTabs() {
        // Only create() runs, so content has not loaded and the loading dialog is the latest one
        // shown.
        store = Robolectric.buildActivity(StoreActivity.class).create().get();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        open();
        assertFalse(loading.isShowing());
        // Tab 0 lists both seeded packs, each with its visible label.
        assertEquals(List.of("Leaves|Free|Featured", "Robots|$0.99|Limited time"), rows());
        ListView list = fragmentView("PacksFragment").findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // Thumbnails load asynchronously, so the drawable is awaited rather than asserted.
        idleUntil(() -> ((ImageView) row.findViewById(R.id.pack_image_view)).getDrawable() != null);
        TextView badge = ((TabHost) store.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.textViewCount);
        // With nothing bought the owned-tab count badge is hidden; the paid purchase test sees it
        // show "1".
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void eachTabShowsItsList() {
        open();
        showTab(1);
        assertEquals(List.of("Leaves|Free|Featured"), rows());
        showTab(2);
        // Tab 2 lists the same packs as tab 0, but in the opposite order.
        assertEquals(List.of("Robots|$0.99|Limited time", "Leaves|Free|Featured"), rows());
        showTab(3);
        assertEquals(List.of(), rows());
        assertEquals(store.getString(R.string.empty_store_own), ((TextView) fragmentView("PacksFragment").findViewById(R.id.empty)).getText());
    }

    @Test
    public void searchHidesTheBarsAndFiltersByTagThenName() {
        open();
        View title = store.findViewById(R.id.top_bar_title);
        EditText field = store.findViewById(R.id.inputSearch);
        store.findViewById(R.id.search_button).performClick();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.tabhost).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.slider).getVisibility());
        assertEquals(View.VISIBLE, field.getVisibility());
        // "METAL" matches Robots though its name does not contain it, so search also checks tags
        // and ignores case.
        field.setText("METAL");
        assertEquals(List.of("Robots|$0.99|Limited time"), rows());
        // "lea" matches the Leaves name.
        field.setText("lea");
        assertEquals(List.of("Leaves|Free|Featured"), rows());

        // A second press closes search: bars come back, the field empties and the full list
        // returns.
        store.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.slider).getVisibility());
        assertEquals("", field.getText().toString());
        assertEquals(2, rows().size());

        // Reopening search, opening a result and backing out must leave the filter working, so the
        // last search still narrows the list to Leaves.
        store.findViewById(R.id.search_button).performClick();
        field.setText("metal");
        openRow(0);
        leavePager();
        field.setText("lea");
        assertEquals(List.of("Leaves|Free|Featured"), rows());
    }

    @Test
    public void featuredBannersFillTheSliderAndOpenTheirPack() {
        open();
        SliderLayout slider = store.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The current slide is the Leaves banner; its click opens the pager on that pack.
        slider.getCurrentSlider().getView().performClick();
        idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment") != null);
        assertEquals("Leaves", store.getTitle());

        // A BannerSlider given no banners hides the shared slider view and reports none; it is
        // bound to the activity's own slider, so the shown layout changes.
        BannerSlider none = new BannerSlider(store, slider, store.getBillingHelper(), List.of());
        none.loadBanners();
        assertEquals(View.GONE, slider.getVisibility());
        assertFalse(none.hasBanners());
    }

    @Test
    public void aRowOpensThePagerWhosePagesShowEachPack() {
        open();
        // Row 1 is Robots, so the pager opens at position 1 with its title, enabled price button
        // and no spinner.
        openRow(1);
        assertEquals("Robots", store.getTitle());
        Button buy = page(1).findViewById(R.id.purchase_button);
        assertEquals("$0.99", buy.getText());
        assertTrue(buy.isEnabled());
        assertEquals(View.GONE, page(1).findViewById(R.id.spinner).getVisibility());
        assertEquals("Shiny robots.", ((TextView) page(1).findViewById(R.id.description_text_view)).getText().toString());

        ViewPager pager = fragmentView("PacksPagerFragment").findViewById(R.id.pager);
        pager.setCurrentItem(0);
        // Paging to Leaves logs a storePackView event for the free SKU, which is awaited before
        // checking the title.
        idleUntil(() -> events().toString().contains("storePackView category=" + StoreData.FREE));
        assertEquals("Leaves", store.getTitle());
        View leaves = page(0);
        assertEquals("Free", ((Button) leaves.findViewById(R.id.purchase_button)).getText());
        assertEquals("(c) Leaf Co", ((TextView) leaves.findViewById(R.id.copyright_text_view)).getText().toString());
        // The description of Leaves ends with a "More" link word after its text.
        assertEquals("Green leaves. More", ((TextView) leaves.findViewById(R.id.description_text_view)).getText().toString());
        idleUntil(() -> ((ImageView) leaves.findViewById(R.id.preview_image_view)).getDrawable() != null);

        // A description tap starts an activity for the pack's link and logs a
        // packDescriptionLinkTap event with that URL.
        leaves.findViewById(R.id.description_text_view).performClick();
        assertEquals("https://example.org/leaves", shadowOf(store).getNextStartedActivity().getDataString());
        idleUntil(() -> events().toString().contains("Leaves category=packDescriptionLinkTap label=https://example.org/leaves"));
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewPacksImage() {
        for (String name : new String[] {"Gif", "Plain"}) {
            String sku = "com.zenretia.snapon.free_" + name.toLowerCase();
            // Adds two free packs after the seeded ones: Gif with a GIF thumbnail and Plain with
            // none, so they sit at positions 2 and 3.
            Backend.create("Pack", name.equals("Plain") ? Map.of("productIDGoogle", sku, "packName", name) : Map.of("productIDGoogle", sku,
                    "packName", name, "thumbnail", Backend.fileRef(Backend.uploadFile("t.gif", StoreData.PNG, "image/gif"))));
            Backend.create("DownloadPackAndroid", Map.of("productID", sku, "productIDGoogle", sku));
        }
        open();
        ListView list = fragmentView("PacksFragment").findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0's view is rebound to Gif and then to Plain, the way a ListView recycles rows.
        list.getAdapter().getView(2, row, list);
        list.getAdapter().getView(3, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pack_image_view).getVisibility());
        // After binding Plain, the static image shows and the GIF view is hidden but keeps its
        // space.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.pack_gif_image_view).getVisibility());
        // A fresh row 0 loading its image shows that pending image work has run before the
        // recycled row is checked.
        ImageView probe = list.getAdapter().getView(0, null, list).findViewById(R.id.pack_image_view);
        idleUntil(() -> probe.getDrawable() != null);
        ImageView image = row.findViewById(R.id.pack_image_view);
        // Plain has no thumbnail, so the reused row must show the app icon and not an image from
        // Gif or Leaves.
        assertEquals(R.drawable.icon_app, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gettingTheFreePackDownloadsItAndHandsItToTheKeyboard() {
        open();
        openRow(0);
        page(0).findViewById(R.id.purchase_button).performClick();
        // The free pack's button downloads at once; the download_complete toast marks the end of
        // the download.
        idleUntil(() -> store.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DownloadStore.getDownloadTime(store, StoreData.FREE) > 0);
        assertEquals("leaves", PreferenceStore.getNewBoughtPackId(store));
        // Files are unpacked under Images/imagePacks/<grouping>/<pack id>/images.
        assertTrue(new File(store.getFilesDir(), "Images/imagePacks/leaves/" + StoreData.packIds.get(StoreData.FREE) + "/images/leaves_1.png").exists());
        // After a download the store moves to the owned tab, where the row and button both read
        // "Already bought" and the button is disabled.
        idleUntil(() -> ((TabHost) store.findViewById(R.id.tabhost)).getCurrentTab() == 3);
        idleUntil(() -> rows().equals(List.of("Leaves|Already bought|Featured")));
        Button button = page(0).findViewById(R.id.purchase_button);
        assertEquals("Already bought", button.getText());
        assertFalse(button.isEnabled());
    }

    @Test
    public void aPackThatCannotBeUnpackedShowsDownloadFailed() {
        String sku = "com.zenretia.snapon.free_broken";
        // The added pack is third in the list, hence openRow(2) below.
        Backend.create("Pack", Map.of("productIDGoogle", sku, "packName", "Broken", "groupingID", "broken",
                "thumbnail", Backend.fileRef(Backend.uploadFile("t.png", StoreData.PNG, "image/png"))));
        Backend.create("DownloadPackAndroid", Map.of("productID", sku, "productIDGoogle", sku, "downloadPack",
                Backend.fileRef(Backend.uploadFile("b.zip", Backend.zip("images/b.png", "png"), "application/zip"))));
        open();
        openRow(2);
        page(2).findViewById(R.id.purchase_button).performClick();
        idleUntil(() -> store.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves the download time at 0, so the pack still reads as not
        // installed.
        assertEquals(0, DownloadStore.getDownloadTime(store, sku));
    }

    @Test
    public void aPaidPackStaysUnpaidUntilTheTestsOwnPurchaseWithAStoredReceipt() {
        open();
        openRow(1);
        // Without a purchase known to IabHelper the button does not record the pack as bought.
        page(1).findViewById(R.id.purchase_button).performClick();
        idleUntil(() -> true);
        assertFalse(PurchaseStore.contains(store, StoreData.PAID));

        // A purchase plus a receipt stored with the same order and signature lets the next open
        // complete the paid download.
        IabHelper.addPurchase(new Purchase(StoreData.PAID, "order-1", "signature-1"));
        Backend.storeReceipt(StoreData.PAID, "order-1", "signature-1");
        open();
        openRow(1);
        page(1).findViewById(R.id.purchase_button).performClick();
        idleUntil(() -> store.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PurchaseStore.isPurchased(store, StoreData.PAID));
        assertTrue(DownloadStore.getDownloadTime(store, StoreData.PAID) > 0);
        // The fresh activity counts one owned pack on the tab 3 badge.
        open();
        TextView badge = ((TabHost) store.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.textViewCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void restoreEndsAtOnceWithoutPurchasesAndReinstallsThePurchasedPacks() {
        open();
        fragmentView("PacksFragment").findViewById(R.id.button_restore).performClick();
        // With no purchases, restore creates its dialog with the restoring message but has already
        // dismissed it.
        ProgressDialog restoring = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.message_restoring), shadowOf(restoring).getMessage());
        assertFalse(restoring.isShowing());

        IabHelper.addPurchase(new Purchase(StoreData.PAID, "order-2", "signature-2"));
        Backend.storeReceipt(StoreData.PAID, "order-2", "signature-2");
        open();
        fragmentView("PacksFragment").findViewById(R.id.button_restore).performClick();
        ProgressDialog restoringAgain = (ProgressDialog) ShadowDialog.getLatestDialog();
        // With a stored purchase the dialog stays up until the paid pack is installed again.
        assertTrue(restoringAgain.isShowing());
        idleUntil(() -> !restoringAgain.isShowing());
        assertTrue(DownloadStore.getDownloadTime(store, StoreData.PAID) > 0);
    }

    @Test
    public void anInstalledPackWithANewerDownloadReadsUpdateAvailableAndDownloadsAgain() {
        // The server download is dated a day ahead, while saveDownload below records a local
        // install now, so the server copy reads newer.
        StoreData.seed(System.currentTimeMillis() + 86400000, Map.of());
        ParseObject download = ParseObject.create("DownloadPackAndroid");
        download.put("productIDGoogle", StoreData.FREE);
        DownloadStore.saveDownload(RuntimeEnvironment.getApplication(), download);
        // The install time is kept so the redownload can be told apart by a later time.
        long installed = DownloadStore.getDownloadTime(RuntimeEnvironment.getApplication(), StoreData.FREE);
        open();
        assertEquals("Leaves|Update available|Featured", rows().get(0));
        openRow(0);
        page(0).findViewById(R.id.purchase_button).performClick();
        idleUntil(() -> DownloadStore.getDownloadTime(store, StoreData.FREE) > installed);
    }

    @Test
    public void offlineTabsShowNoInternetAndSayThereAreNoPacks() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and Wi-Fi info removed, the store treats the device as offline.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        open();
        assertTrue(store.getSupportFragmentManager().findFragmentByTag("NoInternetFragment").isAdded());
        // Offline, the NoInternetFragment is added and an alert says there are no additional
        // packs.
        assertEquals(store.getString(R.string.no_additional_packs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void billingErrorsShowTheirMessages() {
        // No receipt matches this purchase, so buying Robots shows error_need_restore and records
        // no purchase.
        IabHelper.addPurchase(new Purchase(StoreData.PAID, "order-3", "no receipt stored"));
        open();
        openRow(1);
        page(1).findViewById(R.id.purchase_button).performClick();
        idleUntil(() -> store.getString(R.string.error_need_restore).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PurchaseStore.isPurchased(store, StoreData.PAID));
        // Load error 3 shows error_cant_download; error 4 shows error_billing_setup and finishes
        // the activity.
        store.onLoadError(3);
        assertEquals(store.getString(R.string.error_cant_download), ShadowToast.getTextOfLatestToast());
        store.onLoadError(4);
        assertEquals(store.getString(R.string.error_billing_setup), ShadowToast.getTextOfLatestToast());
        assertTrue(store.isFinishing());
    }

    @Test
    public void aDeepLinkOpensItsPackOnce() {
        open();
        // The link names the paid pack and the All tab.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("productIDGoogle", StoreData.PAID).putExtra("TAB", "All");
        store = Robolectric.buildActivity(StoreActivity.class, link).setup().get();
        // A linked pack opens its pager without any click, titled Robots.
        idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment") != null);
        idleUntil(() -> "Robots".equals(store.getTitle()));
        leavePager();
        // Loading content again after leaving must not reopen the pager, so the link is handled
        // just once.
        store.onContentLoaded();
        idleUntil(() -> true);
        assertEquals(null, store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment"));

        Bundle tabLink = new Bundle();
        tabLink.putString("productIDGoogle", StoreData.PAID);
        tabLink.putString("TAB", "Top");
        // Clearing the handled flag lets a PacksFragment built with the Top tab link open Robots
        // again.
        PreferenceStore.setDeepLinkHandled(store, false);
        store.addFragment(PacksFragment.newInstance(tabLink), R.id.container);
        idleUntil(() -> "Robots".equals(store.getTitle()));

        // The previous handling marked the link handled again, so a new activity with the same
        // intent shows only the list.
        store = Robolectric.buildActivity(StoreActivity.class, link).setup().get();
        idleUntil(() -> store.getSupportFragmentManager().findFragmentByTag("PacksFragment") != null);
        assertEquals(null, store.getSupportFragmentManager().findFragmentByTag("PacksPagerFragment"));
    }

    @Test
    public void backLeavesThePagerThenASecondPressClosesTheStore() {
        open();
        openRow(0);
        leavePager();
        assertFalse(store.isFinishing());
        // With the pager gone, the second back press finishes the store.
        store.onBackPressed();
        assertTrue(store.isFinishing());
    }
}
