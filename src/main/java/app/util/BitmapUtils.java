/*
 * Decodes images downscaled by a power-of-two factor and rotates bitmaps. decodeSampledBitmap
 * buffers the stream, decodes only the bounds, asks calculateInSampleSize for a factor, then
 * decodes again at that factor.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqWidth || width > reqHeight) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles the factor while both halved sides, divided by it, still exceed the request.
            // For example, a 4000×3000 image with a 1000×1000 request has halves 2000 and 1500, so
            // the loop goes 1 → 2 and stops (750 is not above 1000). The decoded size is then
            // 2000×1500.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(InputStream inputStream,
                                             int reqWidth, int reqHeight)throws IOException {

        // The whole stream is read into memory because it is decoded twice, and a stream can be
        // read only once.
        byte[] bitmapData = StreamUtils.readBytes(inputStream);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled in.
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        // An angle of 0 returns the same instance. Any other angle returns a new bitmap and leaves
        // the input untouched. 90 or 270 swaps width and height.
        if (angle == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        rotatedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        System.gc();
        return rotatedBitmap;
    }
}
