/*
 * Shrinks an image about its centre onto a transparent canvas of the original size and saves the
 * result as a PNG in the external cache directory. The factor used and the cache filename are
 * recorded through StickerStore under the first path segment relative to the imagePacks root. It
 * returns an ImageFile built from the first two segments and the cached file. Intermediate bitmaps
 * are recycled once the PNG is written.
 */
package app.image.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.model.ImageFile;

import java.io.File;
import java.io.FileOutputStream;

import app.store.ImagePackManager;
import app.store.StickerStore;
import app.tasks.BaseTask;
import app.callback.ConfigCallback;

public class ScaleBitmapTask extends BaseTask<ImageFile> {

	private final String filePath;
	private float scale;

	public ScaleBitmapTask(String filePath, float scale, ConfigCallback<ImageFile> callback) {
		super(callback);
		this.filePath = filePath;
		// An input of 0 gives 0.3, 1 gives 1.0, and 0.5 gives 0.65, so a 400-pixel-wide image is
		// drawn 260 pixels wide.
		this.scale = 0.3f + 0.7f*scale ; 		// y = 0.7x + 0.3

	}

	private String getFirstPathSegment() {
		String[] relativePathSegments = splitRelativePath();
		return relativePathSegments.length >= 1 ? relativePathSegments[0] : null;
	}

	private String getSecondPathSegment() {
		String[] relativePathSegments = splitRelativePath();
		return relativePathSegments.length >= 2 ? relativePathSegments[1] : null;
	}

	private String[] splitRelativePath() {
		String rootPath = ImagePackManager.getStorageRoot(Snapon.getAppContext()) + File.separator + "imagePacks" + File.separator;
		String relativePath = filePath.replace(rootPath, "");
		return relativePath.split(File.separator);
	}

	@Override
	public ImageFile call() throws Exception {
		Context context = Snapon.getAppContext();
		final Bitmap bitmap = new BitmapLoadTask(filePath, null).call();
		// The casts truncate: a 401-pixel width at 0.65 gives 260.65, which becomes 260.
		Bitmap scaledBitmap = scaleBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale));
		Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Offsets centre the smaller image: (400 / 2) - (260 / 2) puts its left edge at x = 70.
		canvas.drawBitmap(scaledBitmap, bitmap.getWidth()/2 - scaledBitmap.getWidth()/2, bitmap.getHeight()/2 - scaledBitmap.getHeight()/2, paint);
		String cacheFilename = filePath.substring(filePath.lastIndexOf(File.separator)+1);
		// When no context or external cache directory is available, an empty parent path is used.
		String path = context != null && context.getExternalCacheDir() != null ? context.getExternalCacheDir().getAbsolutePath() : "";
		File file = new File(path, cacheFilename);
		FileOutputStream out = new FileOutputStream(file);
		overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		bitmap.recycle();
		scaledBitmap.recycle();
		overlay.recycle();
		// The stored factor is the mapped value, not the constructor's input.
		new StickerStore(context).saveCoefficient(getFirstPathSegment(), cacheFilename, scale);

		return new ImageFile(getFirstPathSegment(), getSecondPathSegment(), file);
	}

	/**
	 * Draws the source centred on the new bitmap, then scales about that centre so it fills the
	 * target exactly. For a 400 to 260 width, middleX is 130 and the source starts at -70. Scaling
	 * by 0.65 about 130 maps -70 to 0 and the right edge, 330, to 260. getWidth() / 2 is integer
	 * division, so odd widths shift the start by half a pixel.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {

		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

		float ratioX = newWidth / (float) bitmapToScale.getWidth();
		float ratioY = newHeight / (float) bitmapToScale.getHeight();
		float middleX = newWidth / 2.0f;
		float middleY = newHeight / 2.0f;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmapToScale, middleX - bitmapToScale.getWidth() / 2, middleY - bitmapToScale.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}
}
