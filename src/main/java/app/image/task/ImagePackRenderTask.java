/*
 * Renders an image-pack file over a white or transparent background and writes it as a
 * full-quality PNG into the external cache directory. It returns an ImageFile whose first two
 * fields come from the file's path relative to the storage root's imagePacks folder. GIF files
 * skip rendering and come back as the original file. The pack id comes from the ImageFile
 * constructor, or else lazily from the second path segment.
 */
package app.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.FileHelper;
import app.util.Logger;

import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.model.ImageFile;

import java.io.File;
import java.io.FileOutputStream;

import app.store.ImagePackManager;
import app.tasks.BaseTask;
import app.callback.ConfigCallback;

public class ImagePackRenderTask extends BaseTask<ImageFile> {

    private final String filePath;
    private String packageName;
    private String packId;

    public ImagePackRenderTask(ImageFile imageFile, ConfigCallback<ImageFile> callback) {
        super(callback);
        this.filePath = imageFile.getFile().getAbsolutePath();
        this.packId = imageFile.getPackId();
    }

    public ImagePackRenderTask(String filePath, ConfigCallback<ImageFile> callback) {
        super(callback);
        this.filePath = filePath;
    }

    /**
     * Only this constructor sets packageName; the others leave it null.
     */
    public ImagePackRenderTask(String filePath, String packageName, ConfigCallback<ImageFile> callback) {
        super(callback);
        this.filePath = filePath;
        this.packageName = packageName;
    }


    /**
     * For ".../imagePacks/foo/p1/a.png", the relative path "foo/p1/a.png" splits into foo, p1 and
     * a.png, so this returns foo and getPackId returns p1.
     */
    private String getFirstPathSegment() {
        String[] relativePathSegments = splitRelativePath();
        return relativePathSegments.length >= 1 ? relativePathSegments[0] : null;
    }

    /**
     * Only an empty or null packId is derived from the path, and the result is cached in the field
     * for later calls.
     */
    private String getPackId() {
        if (TextUtils.isEmpty(packId)) {
            String[] relativePathSegments = splitRelativePath();
            if (relativePathSegments.length >= 2) {
                packId = relativePathSegments[1];
            }
        }
        return packId;
    }

    private String[] splitRelativePath() {
        String rootPath = ImagePackManager.getStorageRoot(Snapon.getAppContext()) + File.separator + "imagePacks" + File.separator;
        // replace removes every occurrence of the root string, so a path outside the root is split
        // whole.
        String relativePath = filePath.replace(rootPath, "");
        return relativePath.split(File.separator);
    }

    private ImageFile buildImageFile() {
        return new ImageFile(getFirstPathSegment(), getPackId(), new File(filePath));
    }

    @Override
    public ImageFile call() throws Exception {
        if (FileHelper.getExtension(filePath).equalsIgnoreCase("gif")) { // no need for gif;
            return buildImageFile();
        }

        Context context = Snapon.getAppContext();
        // The loader runs synchronously with no callback, so its result is the downsampled,
        // orientation-corrected bitmap or null.
        final Bitmap packBitmap = new BitmapLoadTask(filePath, null).call();
        // The new bitmap matches the loaded size; filling it before drawing makes the source's
        // transparent pixels show the chosen background.
        Bitmap bitmap = Bitmap.createBitmap(packBitmap.getWidth(), packBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // packageName is null unless the three-argument constructor was used, and that null is
        // what reaches isTransparentBackground.
        int backgroundColor = AppUtils.isTransparentBackground(packageName) ? Color.TRANSPARENT : Color.WHITE;
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(packBitmap, 0, 0, null);
        // The cache file keeps only the source's last path segment, so same-named files from
        // different packs map to one cache file.
        String cacheFilename = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        String path = context.getExternalCacheDir().getAbsolutePath();
        File file = new File(path, cacheFilename);
        FileOutputStream out = new FileOutputStream(file);
        String packId = getPackId();
        Logger.d(ImagePackRenderTask.class, "path: " + path + " Pid: " + packId + " filename: " + cacheFilename);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new ImageFile(getFirstPathSegment(), getPackId(), file);
    }

}
