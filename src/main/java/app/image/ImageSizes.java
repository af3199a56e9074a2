/*
 * Computes how far an image should be shrunk when it is decoded and how much it should be scaled
 * when it is shown, so that it fits a target size under a given view scale type. The largest
 * allowed side comes from the OpenGL maximum texture size. That value is read once, when the class
 * first loads. calculateInSampleSize picks an integer subsampling factor and then passes it to
 * adjustSampleSize, which raises it until both sides fit that cap. resolveTargetSize chooses the
 * target from the view's own size and falls back to a default size.
 */
package app.image;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public final class ImageSizes {

    /**
     * Square cap on decoded dimensions. Both sides are equal, and each is at least 2048.
     */
    private static ImageSize maxSize;
    static {
        int[] maxSizeArr = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSizeArr, 0);

        int side = maxSizeArr[0];
        // If the GL query returns less than 2048, including leaving the array at zero, 2048 is
        // used instead.
        side = Math.max(side, 2048);
        maxSize = new ImageSize(side, side);
    }

    public static int calculateInSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType type, boolean powerOf2Scale) {
        final int width = srcSize.getWidth();
        final int height = srcSize.getHeight();
        final int reqWidth = targetSize.getWidth();
        final int reqHeight = targetSize.getHeight();
        int sampleSize = 1;

        // Example with a 4000x3000 source and a 1000x1000 target. FIT_INSIDE with powers of two
        // gives 2, and without them max(4,3)=4. CROP with powers of two gives 2, and without them
        // min(4,3)=3.
        switch (type) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    // FIT_INSIDE keeps doubling while either half-size is still larger than the
                    // target, so the whole image ends up no larger than the target.
                    while ((halfWidth / sampleSize) > reqWidth || (halfHeight / sampleSize) > reqHeight) {
                        sampleSize *= 2;
                    }
                } else {
                    sampleSize = Math.max(width / reqWidth, height / reqHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    // CROP stops doubling once either half-size fits, so the smaller side still
                    // covers the target.
                    while ((halfWidth / sampleSize) > reqWidth && (halfHeight / sampleSize) > reqHeight) {
                        sampleSize *= 2;
                    }
                } else {
                    sampleSize = Math.min(width / reqWidth, height / reqHeight);
                }
                break;
        }

        // Integer division gives 0 when the source is smaller than the target. Clamping to 1 also
        // guards adjustSampleSize, which divides by this value.
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        sampleSize = adjustSampleSize(width, height, sampleSize, powerOf2Scale);

        return sampleSize;
    }

    public static float calculateScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType type, boolean allowUpscale) {
        final int width = srcSize.getWidth();
        final int height = srcSize.getHeight();
        final int reqWidth = targetSize.getWidth();
        final int reqHeight = targetSize.getHeight();

        int destWidth;
        int destHeight;

        float widthScale = (float) width / (float) reqWidth;
        float heightScale = (float) height / (float) reqHeight;
        // For a 4000x3000 source and a 1000x1000 target, FIT_INSIDE gives widthScale 4 and
        // heightScale 3, so the result is 1000x750 and the scale is 0.25. CROP instead gives
        // 1333x1000 and a scale of about 0.333.
        if ((type == ViewScaleType.FIT_INSIDE && widthScale >= heightScale)
                || (type == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = reqWidth;
            destHeight = (int) (height / widthScale);
        } else {
            destWidth = (int) (width / heightScale);
            destHeight = reqHeight;
        }

        float scale = 1;
        // Without upscale, the scale applies only when both sides shrink. With upscale, it applies
        // whenever both sides change. Otherwise 1 is returned.
        if ((!allowUpscale && (destWidth < width && destHeight < height))
                || (allowUpscale && (destWidth != width && destHeight != height))) {
            scale = (float) destWidth / (float) width;
        }
        return scale;
    }

    public static int calculateMaxSampleSize(ImageSize srcSize) {
        final int width = srcSize.getWidth();
        final int height = srcSize.getHeight();
        final int maxWidth = maxSize.getWidth();
        final int maxHeight = maxSize.getHeight();

        // A 5000x3000 source with a 2048 cap gives max(ceil(2.44), ceil(1.46)) = 3. The result is
        // not rounded to a power of two.
        return Math.max((int) Math.ceil((float) width / maxWidth), (int) Math.ceil((float) height / maxHeight));
    }

    /**
     * startSampleSize must be at least 1. The loop keeps doubling or incrementing until both
     * divided sides are within maxSize.
     */
    private static int adjustSampleSize(int width, int height, int startSampleSize, boolean powerOf2Scale) {
        final int maxWidth = maxSize.getWidth();
        final int maxHeight = maxSize.getHeight();

        int sampleSize = startSampleSize;
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            if (powerOf2Scale) {
                sampleSize *= 2;
            } else {
                sampleSize++;
            }
        }

        return sampleSize;
    }

    public static ImageSize resolveTargetSize(ImageAware imageAware, ImageSize targetSize) {
        // Each dimension falls back to the default on its own when the view reports zero or a
        // negative size.
        int width = imageAware.getWidth();
        if (width <= 0) width = targetSize.getWidth();
        int height = imageAware.getHeight();
        if (height <= 0) height = targetSize.getHeight();

        return new ImageSize(width, height);
    }
}
