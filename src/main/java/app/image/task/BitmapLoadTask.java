/*
 * Loads a bitmap, downsampled toward a 500 by 500 target, either from a local file or, for any
 * other location, through the base task's call. call() chooses the branch with
 * FilePathResolver.isLocalFile: the local branch opens a FileInputStream itself, while
 * parseResponse decodes the stream of a successful response and returns null for any other
 * response. Both branches go through decodeStream, which always closes the stream and, for local
 * paths only, rotates the image by the orientation read from the path. Decode or open failures are
 * passed to onError and the result is null.
 */
package app.image.task;

import android.graphics.Bitmap;

import app.util.BitmapUtils;
import app.util.FilePathResolver;
import app.util.Logger;
import app.callback.ConfigCallback;
import app.response.ResponseWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoadTask extends BaseImageTask<Bitmap>{
    private int targetWidth = 500;
    private int targetHeight = 500;
    private final String location;

    public BitmapLoadTask(String location, ConfigCallback<Bitmap> callback){
        super(callback);
        this.location = location;
    }


    @Override
    protected String getUrl() {
        return location;
    }



    @Override
    public Bitmap call() {
        Logger.d(BitmapLoadTask.class, "URL: " + location);
        return FilePathResolver.isLocalFile(location) ? fetchBitmapFromFile() : super.call();
    }

    private Bitmap fetchBitmapFromFile(){
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(new File(location));
            bitmap = decodeStream(fis);
        } catch (Exception e) {
            onError(e);
        }
        return bitmap;
    }

    @Override
    protected Bitmap parseResponse(ResponseWrapper response) {
        Bitmap bitmap = null;
        if (response.isSuccessful()) {
            InputStream inputStream = response.getStream();
            bitmap = decodeStream(inputStream);
        }
        return bitmap;
    }

    private Bitmap decodeStream(InputStream inputStream) {
        Bitmap result = null;
        try {
            // fixOrientation repeats the local-file check, so a remote image is returned
            // unrotated.
            result = fixOrientation(BitmapUtils.decodeSampledBitmap(inputStream, targetWidth, targetHeight));
        } catch (Exception e) {
            onError(e);
        } finally {
            // Closing in finally releases the stream whether decoding succeeded or threw.
            try { inputStream.close(); } catch (Exception e) {e.printStackTrace();}
        }
        return result;
    }

    private Bitmap fixOrientation(Bitmap bitmap){
        if(FilePathResolver.isLocalFile(location)){
            int orientation = FilePathResolver.getOrientationFromPath(location);
            bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
        }
        return bitmap;
    }

}
