package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files for photos and stickers.
 */
public class FileHelper {

    /**
     * The part after the last dot, or "" for a name without one.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf(File.separatorChar) ? "" : path.substring(dot + 1);
    }

    public static File getTempFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * A new, empty file for the camera to write a photo into.
     */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) throw new IOException("no external storage");
        dir.mkdirs();
        return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", dir);
    }

    public static File saveBitmap(Context context, Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.logError(FileHelper.class, "Saving " + file + " failed: " + e.getMessage());
        }
        return file;
    }
}
