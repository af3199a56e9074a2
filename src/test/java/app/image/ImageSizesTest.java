/*
 * Checks the sizing helpers in ImageSizes against fixed sizes. It covers the sample sizes chosen
 * for fitting inside or cropping to a target, with and without power-of-two steps, and the cap
 * that keeps a decoded image within the texture limit. It also covers the float scale with and
 * without upscaling, and how a target fills in unknown sides from a fallback. Every expectation is
 * a literal number, so any change to the rounding in ImageSizes shows up here as a changed
 * constant.
 */
package app.image;

import static com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP;
import static com.nostra13.universalimageloader.core.assist.ViewScaleType.FIT_INSIDE;
import static org.junit.Assert.assertEquals;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.zenretia.snapon.testing.AppTest;

import org.junit.Test;

public class ImageSizesTest extends AppTest {

    private static ImageSize size(int width, int height) {
        return new ImageSize(width, height);
    }

    @Test
    public void sampleSizeFitsOrCropsToTheTarget() {
        ImageSize photo = size(4000, 3000);
        ImageSize target = size(1000, 500);
        // The source is 4 times the target's width and 6 times its height. The four asserts pin
        // the power-of-two answers (4 when fitting, 2 when cropping) and the plain ones (6 and 4)
        // for the same pair.
        assertEquals(4, ImageSizes.calculateInSampleSize(photo, target, FIT_INSIDE, true));
        assertEquals(2, ImageSizes.calculateInSampleSize(photo, target, CROP, true));
        assertEquals(6, ImageSizes.calculateInSampleSize(photo, target, FIT_INSIDE, false));
        assertEquals(4, ImageSizes.calculateInSampleSize(photo, target, CROP, false));
        // a target larger than the source never gives less than 1
        assertEquals(1, ImageSizes.calculateInSampleSize(size(100, 100), size(1000, 1000), FIT_INSIDE, false));
    }

    @Test
    public void sampleSizeKeepsTheImageWithinTheTextureLimit() {
        ImageSize wide = size(6000, 100);
        // Here the target equals the 6000x100 source, so any step above 1 comes from the texture
        // cap, not the target: 4 with power-of-two steps, 3 without.
        assertEquals(4, ImageSizes.calculateInSampleSize(wide, wide, FIT_INSIDE, true));
        assertEquals(3, ImageSizes.calculateInSampleSize(wide, wide, FIT_INSIDE, false));
        assertEquals(3, ImageSizes.calculateMaxSampleSize(size(5000, 3000)));
    }

    @Test
    public void scaleShrinksAndUpscalesOnlyWhenAllowed() {
        // A 2000x1000 source into 500x500 gives 0.25 when fitting, the smaller of 500/2000 and
        // 500/1000, and 0.5 when cropping, the larger. A 100x50 source stays at 1 unless upscaling
        // is allowed, and then fitting gives 500/100 = 5.
        assertEquals(0.25f, ImageSizes.calculateScale(size(2000, 1000), size(500, 500), FIT_INSIDE, false), 0);
        assertEquals(0.5f, ImageSizes.calculateScale(size(2000, 1000), size(500, 500), CROP, false), 0);
        assertEquals(1f, ImageSizes.calculateScale(size(100, 50), size(500, 500), FIT_INSIDE, false), 0);
        assertEquals(5f, ImageSizes.calculateScale(size(100, 50), size(500, 500), FIT_INSIDE, true), 0);
    }

    @Test
    public void targetSizeTakesTheGivenSizeForUnknownSides() {
        ImageSize fallback = size(800, 600);
        // A side of 0 or -1 counts as unknown and takes the fallback's side, so 0x300 becomes
        // 800x300 and 200x-1 becomes 200x600, in the "WxH" form of toString.
        ImageSize noWidth = ImageSizes.resolveTargetSize(new NonViewAware(size(0, 300), CROP), fallback);
        ImageSize noHeight = ImageSizes.resolveTargetSize(new NonViewAware(size(200, -1), CROP), fallback);
        assertEquals("800x300", noWidth.toString());
        assertEquals("200x600", noHeight.toString());
    }
}
