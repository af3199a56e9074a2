/*
 * Fills a SliderLayout with banner slides for featured packs and opens the pack pager when a slide
 * is tapped. loadBanners walks the pack list and looks each pack up in BillingHelper by its Google
 * product id. It keeps those flagged "featured" that have a featuredBanner file, and gives each
 * one a slide whose bundle stores the product id. onSliderClick reads that id back, finds the pack
 * again and replaces the container with a PacksPagerFragment at the pack's index in the list.
 * hasBanners reports whether the last load showed any slide.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.BaseActivity;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.parse.ParseFile;
import com.parse.ParseObject;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import app.store.PacksPagerFragment;
import app.store.BillingHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BannerSlider implements ViewPagerEx.OnPageChangeListener, BaseSliderView.OnSliderClickListener {
    private final Context context;
    private final SliderLayout slider;
    private final BillingHelper packStore;
    private final List<ParseObject> packs;
    /**
     * Set only by loadBanners; it stays false until loadBanners has run once.
     */
    private boolean hasBanners;

    public BannerSlider(Context context, SliderLayout slider, BillingHelper packStore, List<ParseObject> packs) {
        this.context = context;
        this.slider = slider;
        this.packStore = packStore;
        this.packs = packs;
    }

    /**
     * The product id is stored under "extra" in a fresh bundle, which is the key onSliderClick
     * reads back.
     */
    private DefaultSliderView createSlide(String imageUrl, String extra) {
        DefaultSliderView sliderView = new DefaultSliderView(context);
        sliderView.image(imageUrl)
                .setScaleType(BaseSliderView.ScaleType.Fit)
                .setOnSliderClickListener(this);
        sliderView.bundle(new Bundle());
        sliderView.getBundle().putString("extra", extra);
        return sliderView;
    }

    /**
     * All three page-change callbacks are empty, so registering this listener in loadBanners has
     * no effect on paging.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Slides without a product id, and ids BillingHelper cannot find, are ignored.
        String productId = (String) slider.getBundle().get("extra");
        if (!TextUtils.isEmpty(productId)) {
            ParseObject packObject = packStore.findPack(productId);
            if (packObject != null) {
                // The context must be a BaseActivity, or this cast throws ClassCastException. The
                // fragment gets the found pack's position as packs.indexOf reports it.
                if (packs != null && packs.size() > 0) {
                    ((BaseActivity) context).replaceFragmentWithAnimation(PacksPagerFragment.newInstance(packs.indexOf(packObject)), R.id.container);
                }
            }
        }
    }

    public void loadBanners() {
        // Old slides are cleared first, so repeated loads do not stack up slides.
        slider.removeAllSliders();
        // The map is keyed by packName, so two featured packs with the same name keep only the
        // later one. HashMap iteration order is unspecified, so slide order need not follow the
        // pack list.
        HashMap<String, List<String>> file_maps = new HashMap<>();
        for (ParseObject p : packs) {
            ParseObject packObject = packStore.findPack(p.getString("productIDGoogle"));
            if (packObject != null) {
                ParseFile file = (ParseFile) packObject.get("featuredBanner");
                if (packObject.getBoolean("featured") && file != null) {
                    // Each value list holds the banner URL at index 0 and the product id at index
                    // 1, which is how the slide loop reads it.
                    file_maps.put((String) packObject.get("packName"), Arrays.asList(file.getUrl(), (String) packObject.get("productIDGoogle")));
                }
            }

        }
        if (file_maps.size() > 0) {
            hasBanners = true;
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            slider.setDuration(5000L);
            for (String name : file_maps.keySet()) {
                DefaultSliderView sliderView = createSlide(file_maps.get(name).get(0), file_maps.get(name).get(1));
                slider.addSlider(sliderView);
            }
            slider.setVisibility(View.VISIBLE);
            slider.addOnPageChangeListener(this);
            // new Handler() binds to the calling thread's Looper, so loadBanners must run on a
            // Looper thread such as the main thread. Auto-cycling starts 5 s after loading,
            // matching the 5000 ms slide duration.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    slider.startAutoCycle();
                }
            }, 5000L);
        } else {
            hasBanners = false;
            // With no featured banners, the slider is removed from layout entirely rather than
            // left blank.
            slider.setVisibility(View.GONE);
        }
    }

    public SliderLayout getSlider() {
        return slider;
    }

    public boolean hasBanners() {
        return hasBanners;
    }
}
