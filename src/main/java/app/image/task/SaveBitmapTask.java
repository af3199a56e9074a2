/*
 * Writes a bitmap as a full-quality PNG and returns a filesystem path to it. With saveToGallery
 * set, it inserts a MediaStore image row with title, date and PNG MIME type, streams the PNG into
 * the content URI it gets back, and converts that URI into a path with FilePathResolver.getPath.
 * Otherwise it writes to the app-private imageDir directory, with a file named after the current
 * time in milliseconds.
 */
package app.image.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenretia.snapon.main.Snapon;

import app.util.FilePathResolver;
import app.tasks.BaseTask;
import app.callback.ConfigCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveBitmapTask extends BaseTask<String> {

    private final Bitmap bitmap;
    private final boolean saveToGallery;

    public SaveBitmapTask(Bitmap bitmap, boolean saveToGallery, ConfigCallback<String> callback){
        super(callback);
        this.bitmap = bitmap;
        this.saveToGallery = saveToGallery;
    }

    @Override
    public String call() {
        Context context = Snapon.getAppContext();
        // Save image to gallery
        if (saveToGallery) {
            ContentValues values = new ContentValues();
            // Title and date each read the clock separately, so the two values can differ by a few
            // milliseconds.
            values.put(MediaStore.Images.Media.TITLE, "Image_" + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DESCRIPTION, "");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            Uri url = null;
            String stringUrl = null;

            ContentResolver resolver = context.getContentResolver();

            try {

                // When insert returns null, nothing is written and stringUrl stays null.
                url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (url != null) {
                    OutputStream imageOut = resolver.openOutputStream(url);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                    if (imageOut != null) {
                        imageOut.close();
                    }
                    stringUrl = url.toString();
                }
            } catch (IOException e) {
                // An IO failure during the gallery save goes to onError and returns null instead of
                // a path.
                onError(e);
                return null;
            }
            // The content URI text is parsed back into a Uri so the resolver helper can map it to
            // a file path.
            return FilePathResolver.getPath(context, Uri.parse(stringUrl));
        } else { // Save image to internal storage
            ContextWrapper cw = new ContextWrapper(context);
            // getDir creates the private directory if it is missing and returns it.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, System.currentTimeMillis() + ".png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                onError(e);
            }
            // The path is returned even when the write failed and onError was called, so the file
            // may not exist.
            return mypath.getAbsolutePath();
        }

    }
}
