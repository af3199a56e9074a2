/*
 * Pages through the store catalog with one PackFragment per entry, starting at the index handed
 * over by PacksFragment. onPageSelected records a view of each page and sets the activity title to
 * that pack's name, and onResume restores the title for the current page. refresh and
 * onBillingError replace the adapter while keeping the current page. While this screen is resumed
 * the activity's search is closed and its button hidden, and onPause shows the button again.
 */
package app.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragments.BaseFragment;
import app.util.Logger;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.StoreActivity;
import com.parse.ParseObject;

public class PacksPagerFragment extends BaseStoreFragment implements ViewPager.OnPageChangeListener {

    private PackPagerAdapter pagerAdapter;
    private ViewPager pager;
    private EditText searchField;
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * Starting page, read in onCreate from the "extra_index" argument that newInstance stores
     * through setIndexArgument; the fragment expects to be made through newInstance.
     */
    private int index;

    public static BaseFragment newInstance(int index) {
        PacksPagerFragment fragment = new PacksPagerFragment();
        setIndexArgument(index, fragment);
        return fragment;
    }

    @Override
    public void refresh() {
        super.refresh();

        if (pager != null) {
            // Setting a new adapter resets the pager, so the current page is saved first and
            // restored afterwards.
            int index = pager.getCurrentItem();
            pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(index);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int
            positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.info(PacksPagerFragment.class, "onPageSelected: " + position);

        trackItemView(position);
        ParseObject object = getAllItems().get(position);
        String name = object.getString("packName");
        getActivity().setTitle(name);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getArguments().getInt("extra_index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_packs_pager, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The button is shown again only when a search input exists, undoing what onResume hid.
        if (searchField != null) {
            ((StoreActivity) getActivity()).setSearchButtonVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((StoreActivity) getActivity()).closeSearch();
        ((StoreActivity) getActivity()).setSearchButtonVisible(false);

        if(pager != null) {
            // PacksFragment sets the shop title on its resume, so the current pack's name is set
            // again here.
            final int pos = pager.getCurrentItem();
            if(pos >= 0) {
                ParseObject object = getAllItems().get(pos);
                String name = object.getString("packName");
                getActivity().setTitle(name);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = view.findViewById(R.id.pager);
        pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Kept so the posted Runnable below can call back into this fragment.
        pageListener = this;
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(index, true);

        // the first page is already current, so no page change is dispatched for it
        if(index == 0) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    // Posting runs the call on the UI thread after onViewCreated returns, so page
                    // 0 gets the same title and view tracking as any other page.
                    pageListener.onPageSelected(pager.getCurrentItem());
                }
            });
        }

        searchField = ((StoreActivity) getActivity()).getSearchInput();
    }

    @Override
    public void onBillingError(int errorCode) {
        super.onBillingError(errorCode);

        if (pager != null) {
            // As in refresh, the current page is saved before the adapter is replaced and restored
            // afterwards.
            int index = pager.getCurrentItem();
            pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(index);
        }
    }

    private class PackPagerAdapter extends FragmentStatePagerAdapter {

        public PackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per catalog entry, so the index passed to newInstance must be a catalog
            // index.
            return getCatalog().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Page fragments are made on demand; FragmentStatePagerAdapter keeps only nearby pages
            // alive and saves the state of the rest.
            return PackFragment.newInstance(position);
        }

    }

}
