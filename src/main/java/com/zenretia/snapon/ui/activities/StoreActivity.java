/*
 * Runs the pack store screen: a banner slider, four tabs that each show a pack list fragment, and
 * a search mode that hides the tabs and the slider. The screen is built in two stages. onCreate
 * finds the views and shows a loading dialog, and then the base class's onContentLoaded or
 * onLoadError callback sets up the tabs, the Own badge and the fragments. Tab switches go through
 * onTabChanged to showTabFragment, which swaps in a PacksFragment or, when offline, a
 * NoInternetFragment. Store events are passed to whichever PacksFragment and PacksPagerFragment
 * are found under their class-name tags.
 */
package com.zenretia.snapon.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import app.fragments.BaseFragment;
import app.store.NoInternetFragment;
import app.store.PacksFragment;
import app.store.PacksPagerFragment;
import app.util.PreferenceStore;
import app.util.BannerSlider;
import app.util.DialogUtils;
import app.util.NetworkUtils;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.BaseStoreActivity;
import com.daimajia.slider.library.SliderLayout;
import com.parse.ParseObject;

public class StoreActivity extends BaseStoreActivity implements TabHost.OnTabChangeListener, View.OnClickListener {

    private SliderLayout sliderLayout;
    private TabHost tabHost;
    private ImageButton searchButton;
    private EditText searchInput;
    private TextView titleView;
    private BannerSlider sliderController;
    /**
     * Time of the last back press in ms. It starts at 0, so the first press never counts as a
     * double press.
     */
    private long lastBackPressTime;
    /**
     * Cleared by openSearch for one tab change and set back afterwards, so only that one switch
     * runs without animation.
     */
    private boolean animateTabChange;

    /**
     * The fragment gets the activity's intent extras plus a "TAB" key naming the tab; for index 2
     * the key is "Top". An index outside 0 to 3 adds no key.
     */
    private void showTabFragment(int tab, boolean changeAnim) {
        Bundle extras;
        if (getIntent() != null && getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
        } else {
            extras = new Bundle();
        }



        String tabType = null;
        switch (tab) {
            case 0:
                tabType = "All";
                break;

            case 1:
                tabType = "Free";
                break;

            case 2:
                tabType = "Top";
                break;

            case 3:
                tabType = "Own";
                break;
        }
        if (tabType != null) {
            extras.putString("TAB", tabType);
        }

        BaseFragment fragment;

        // Connectivity is checked every time a tab is shown, so switching tabs after coming back
        // online replaces the offline fragment.
        if (NetworkUtils.isOnline(getApplicationContext())){
            fragment = PacksFragment.newInstance(extras);
        }else {
            fragment = new NoInternetFragment();
        }

        if (changeAnim) {
            addFragmentWithAnimation(fragment, R.id.container);
        }else {
            addFragment(fragment, R.id.container);
        }
    }

    /**
     * Can run more than once. The first call builds the tabs and selects All; any later call keeps
     * them and selects Own (index 3), as when onLoadError follows onContentLoaded.
     */
    private void setupTabs() {
        int initialTab;
        if (tabHost == null) {
            tabHost = findViewById(R.id.tabhost);
            tabHost.setup();
            // The order of these calls fixes the tab indices 0 to 3 that showTabFragment,
            // onTabChanged and updateStoreState rely on.
            createTabView(getString(R.string.tab_all), R.id.tabAll);
            createTabView(getString(R.string.tab_free), R.id.tabFree);
            createTabView(getString(R.string.tab_top), R.id.tabTop);
            createTabView(getString(R.string.tab_bought), R.id.tabBought);
            tabHost.setOnTabChangedListener(this);
            initialTab = 0;
        }else {
            initialTab = 3;
        }

        tabHost.setCurrentTab(initialTab);
        // Called directly because TabHost does not notify its listener when the index is already
        // current, which is the case for tab 0 right after the tabs are added.
        showTabFragment(initialTab, true);
    }

    private void resetTabFragments(){
        // Only fragments added with their class simple name as tag are found here; each one that
        // is present reloads its list.
        PacksFragment fragment = (PacksFragment) getSupportFragmentManager().findFragmentByTag(PacksFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.refresh();
        }

        PacksPagerFragment pagerFragment = (PacksPagerFragment) getSupportFragmentManager().findFragmentByTag(PacksPagerFragment.class.getSimpleName());
        if (pagerFragment != null) {
            pagerFragment.refresh();
        }
    }

    private void addTab(String tag, View v, int content) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(v).setContent(content);
        tabHost.addTab(tabSpec);
    }

    /**
     * Inflates a tab indicator and adds the tab. For the bought tab only, it also shows the
     * owned-count badge when the count is above zero. That tab is recognised by its title string,
     * so it depends on the tab_bought text differing from the other titles.
     */
    private View createTabView(String title, int rId) {
        final View v = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tabwidget_tabs, null);
        TextView tt = v.findViewById(R.id.textViewTab);
        tt.setTextColor(getResources().getColor(R.color.ticker_text_color));
        tt.setText(title);
        if (title.equals(getString(R.string.tab_bought))) {
            int count = countOwnedProducts();

            if (count > 0) {
                TextView ct = v.findViewById(R.id.textViewCount);
                ct.setVisibility(View.VISIBLE);
                ct.setTextColor(Color.WHITE);
                ct.setText(String.valueOf(count));
            }
        }
        addTab(title, v, rId);
        return v;
    }

    /**
     * Counts the purchased products that the purchase manager reports as owned; with 5 purchased
     * products of which 2 are owned, it returns 2.
     */
    private int countOwnedProducts() {
        int count = 0;
        for (ParseObject product : getPurchasedProducts()) {
            if (getPurchaseManager().isOwned(getApplicationContext(), product)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Brings the Own tab's badge up to date: the number of owned products, hidden at zero and
     * while the Own tab is open.
     */
    private void updateStoreState() {
        int count = countOwnedProducts();
        // Tab index 3 must already exist, so this runs only after setupTabs.
        TextView badge = tabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.textViewCount);
        badge.setVisibility(count > 0 && tabHost.getCurrentTab() != 3 ? View.VISIBLE : View.GONE);
        badge.setText(String.valueOf(count));
    }

    public void showTabs() {
        if (tabHost != null)
            tabHost.setVisibility(View.VISIBLE);
    }

    @Override
    public void onContentLoaded() {
        super.onContentLoaded();

        // The slider controller is built once; a later content load keeps the existing banners.
        if (sliderController == null) {
            sliderController = new BannerSlider(this, sliderLayout, getBillingHelper(), getPrimaryProducts());
            sliderController.loadBanners();
        }
        
        setupTabs();

        searchButton.setOnClickListener(this);

        updateStoreState();

        // Closes the loading dialog shown in onCreate or onPackDownloaded, now that the content is
        // ready.
        dismissDialog(loadingDialog);

        PacksFragment fragment = (PacksFragment) getSupportFragmentManager().findFragmentByTag(PacksFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.onStoreReady();
        }

        PacksPagerFragment pagerFragment = (PacksPagerFragment) getSupportFragmentManager().findFragmentByTag(PacksPagerFragment.class.getSimpleName());
        if (pagerFragment != null) {
            pagerFragment.onStoreReady();
        }
    }

    @Override
    public void onPackDownloaded(String packId, boolean user) {
        super.onPackDownloaded(packId, user);
        // Shown here and dismissed again in onContentLoaded.
        this.loadingDialog.show();

        billingHelper.reloadInventory();
        ParseObject product = billingHelper.findPack(packId);
        if (product != null) {
            // The pack's groupingID is stored as the newest bought pack; a pack id that
            // billingHelper cannot find stores nothing.
            PreferenceStore.setNewBoughtPackId(getApplicationContext(), product.getString("groupingID"));
        }

        // The lists are refreshed only for a download the user started.
        if (user) {
            resetTabFragments();
        }
    }

    @Override
    public void onBackPressed() {
        // The framework fragment back stack is popped first. Otherwise a second press within 1500
        // ms finishes the activity; for example, presses at 10000 ms and 11000 ms finish it, since
        // 10000 + 1500 > 11000. The time is stored after every press, including pops.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        } else if (lastBackPressTime + 1500 > System.currentTimeMillis()) {
            finish();
        }else {
            super.onBackPressed();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        if (v == searchButton) {
            // A visible title means search is closed, so the button toggles on that state.
            if (titleView.getVisibility() == View.VISIBLE) {
                openSearch();
            } else {
                closeSearch();
            }
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        titleView = findViewById(R.id.top_bar_title);
        searchButton = findViewById(R.id.search_button);
        searchInput = findViewById(R.id.inputSearch);
        sliderLayout = findViewById(R.id.slider);
        // Tab switches are animated by default.
        animateTabChange = true;

        setTitle(getString(R.string.title_shop));
        showDownloadDialog("Loading packs..");
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForUpdates();
    }

    @Override
    protected void onStop() {
        // Banner auto-cycling is stopped while the screen is not visible; nothing in this class
        // restarts it.
        if (sliderController != null) {
            if(sliderController.getSlider() != null)
                sliderController.getSlider().stopAutoCycle();
        }
        super.onStop();
    }

    public void onTabChanged(String tabId) {
        int currentTab = tabHost.getCurrentTab();

        View v = tabHost.getCurrentTabView();
        TextView tt = v.findViewById(R.id.textViewTab);
        // Only the newly current tab's text colour is set. The Own badge is hidden while that tab
        // is open, as in updateStoreState.
        tt.setTextColor(this.getResources().getColor(R.color.ticker_text_color));

        if (currentTab == 3) { // own
            TextView ct = v.findViewById(R.id.textViewCount);
            ct.setVisibility(View.GONE);
        }

        showTabFragment(currentTab, animateTabChange);
        animateTabChange = true;
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        resetTabFragments();
    }

    @Override
    public void onLoadError(int code) {
        // A billing error still builds the tabs and the badge so the screen can be used, then
        // passes the code on to the list fragments. If the owned packs list is null or empty, a
        // message says there are no additional packs.
        super.onLoadError(code);

        setupTabs();
        updateStoreState();

        PacksFragment fragment = (PacksFragment) getSupportFragmentManager().findFragmentByTag(PacksFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.onBillingError(code);
        }

        PacksPagerFragment pagerFragment = (PacksPagerFragment) getSupportFragmentManager().findFragmentByTag(PacksPagerFragment.class.getSimpleName());
        if (pagerFragment != null) {
            pagerFragment.onBillingError(code);
        }

        if (getPurchaseManager().getOwnedPacks() == null || getPurchaseManager().getOwnedPacks().size() == 0) {
            DialogUtils.showMessage(this, getString(R.string.no_additional_packs));
        }
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    public EditText getSearchInput() {
        return searchInput;
    }

    /**
     * Undoes openSearch. It restores the title, the slider (only when it has banners), the tabs
     * and the search icon, clears the query, and hides the keyboard if a view has focus.
     */
    public void closeSearch() {

        searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search));
        titleView.setVisibility(View.VISIBLE);
        searchInput.setText("");
        searchInput.setVisibility(View.GONE);
        if (sliderController.getSlider() != null) {
            if (sliderController.hasBanners())
                sliderLayout.setVisibility(View.VISIBLE);
        }
        tabHost.setVisibility(View.VISIBLE);

        View v = getCurrentFocus();
        if (v != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void hideTabs() {

        if (tabHost != null)
            tabHost.setVisibility(View.GONE);
    }

    public void openSearch() {
        // Turns off animation for the switch to All, which fires onTabChanged when another tab was
        // current.
        animateTabChange = false;
        tabHost.setCurrentTab(0);
        searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.close));
        titleView.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        if (sliderController.getSlider() != null) {
            if (sliderController.hasBanners())
                sliderLayout.setVisibility(View.GONE);
        }
        tabHost.setVisibility(View.GONE);

        // The keyboard is forced open only when some view has focus; the search field then takes
        // focus.
        View v = getCurrentFocus();
        if (v != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            searchInput.requestFocus();
        }
    }

    public void setSearchButtonVisible(boolean visible) {
        searchButton.setVisibility(visible? View.VISIBLE : View.GONE);
    }

}
