/*
 * Checks that ImagePagerAdapter removes a page only when the page was built with
 * errorDisappear(true) and onEnd reports its load as failed (first argument false). getPage
 * returns null for positions outside the current pages.
 */
package app.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.zenretia.snapon.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImagePagerAdapterTest extends AppTest {

    @Test
    public void onlyRemovablePagesWhoseImageFailedLeave() {
        Context context = RuntimeEnvironment.getApplication();
        ImagePagerAdapter adapter = new ImagePagerAdapter(context);
        BaseSliderView kept = new DefaultSliderView(context);
        BaseSliderView removable = new DefaultSliderView(context).errorDisappear(true);
        adapter.addPage(kept);
        adapter.addPage(removable);
        assertEquals(2, adapter.getCount());

        // A failed load on the ordinary page and a successful load on the removable one both leave
        // the count at 2.
        adapter.onEnd(false, kept);
        adapter.onEnd(true, removable);
        assertEquals(2, adapter.getCount());
        adapter.onEnd(false, removable);
        // Only the removable page's failure removes it. The kept page is then the sole page at
        // index 0, and index 1 gives null.
        assertEquals(1, adapter.getCount());
        assertSame(kept, adapter.getPage(0));
        assertNull(adapter.getPage(1));
        assertNull(adapter.getPage(-1));
    }
}
