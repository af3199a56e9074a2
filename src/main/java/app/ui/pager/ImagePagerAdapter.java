/*
 * Backs a ViewPager with a list of slider views. Every page added registers the adapter as its
 * image-load listener, so a page marked to disappear on error is removed when its load fails. Each
 * list change calls notifyDataSetChanged, and getItemPosition always returns POSITION_NONE, so the
 * pager rebuilds every page view. instantiateItem returns the page's view itself as the key, which
 * is why isViewFromObject compares by identity.
 */
package app.ui.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

public class ImagePagerAdapter extends PagerAdapter implements BaseSliderView.ImageLoadListener {

    private Context context;
    private ArrayList<BaseSliderView> pages;

    public ImagePagerAdapter(Context context) {
        this.context = context;
        this.pages = new ArrayList<>();
    }

    @Override
    public void onStart(BaseSliderView item) {
    }

    /**
     * Removable items leave the pager once their image fails to load; all other items stay
     * whether it loads or not.
     */
    @Override
    public void onEnd(boolean loaded, BaseSliderView sliderItem) {
        if(sliderItem.isErrorDisappear() && !loaded){
            // The search uses equals, while removePage checks list membership again before
            // removing.
            for(BaseSliderView page : pages){
                if ( page.equals(sliderItem) ) {
                    removePage(sliderItem);
                    // Stopping right after the removal keeps the for-each loop from continuing
                    // over a list it has just changed, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }

    }

    @Override
    public int getItemPosition( Object item) {
        return POSITION_NONE; // by return POSITION_NONE when data set changed, the view will be removed and be created again.
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseSliderView page = pages.get(position);
        View view = page.getView();
        container.addView(view);
        return view;
    }

    public <T extends BaseSliderView> void addPage(T page){
        page.setOnImageLoadListener(this);
        pages.add(page);
        notifyDataSetChanged();
    }

    public BaseSliderView getPage(int position) {
        // Out-of-range positions, including negative ones, return null instead of throwing.
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    public <T extends BaseSliderView> void removePage(T page) {
        if(pages.contains(page)){
            pages.remove(page);
            notifyDataSetChanged();
        }
    }
}
