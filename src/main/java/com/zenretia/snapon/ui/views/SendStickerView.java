/*
 * Runs a share dialog for one sticker. setImagePath decodes the image for the preview, restores a
 * saved or default size onto the slider and starts a background scale. Dragging the slider resizes
 * the preview live. Releasing it rescales the file on a single worker thread and stores the result
 * in imageFile. Tapping an app icon or the share icon records the sticker's use, then either
 * shares the file as it is or renders it with ImagePackRenderTask first, and closes the dialog.
 * The preview's first laid-out size is kept as the full-size base for all slider scaling.
 */
package com.zenretia.snapon.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.task.ImagePackRenderTask;
import app.image.task.ScaleBitmapTask;
import app.store.HistoryStore;
import app.store.ImagePackManager;
import app.store.StickerStore;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.FileHelper;
import app.util.IntentLauncher;
import app.util.Logger;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.model.FreeImage;
import com.zenretia.snapon.model.ImageFile;

import adapter.AppIconAdapter;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lookup.FreeImageLookup;

import app.callback.ConfigCallback;
import app.tasks.BaseTask;

import app.error.ConfigError;

public class SendStickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
	private SeekBar sizeSeekBar;
	private ImageView previewImage;
	private Bitmap originalBitmap;

	/**
	 * Full-size preview dimensions. They are -1 until the first layout with a real size.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	private String imagePath;

	private ExecutorService executor;
	/**
	 * Holds the scaled copy from the last slider release. The executor thread writes it and the
	 * main thread reads it, which is why it is volatile.
	 */
	private volatile ImageFile imageFile;
	private HistoryStore stickerHistory;
	private TextView packLabel;


	public SendStickerView(Context context) {
		super(context);
		inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
		initialize();
	}

	public SendStickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
		initialize();
	}

	public SendStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
		initialize();
	}

	/**
	 * For example, a path of root/imagePacks/cats/a.png gives "cats".
	 */
	private String getBrandString() {
		//brand is based on pack name. it is one level below the imagePacks directory
		final String[] pathSegments = getSplitPath();
		
		if (pathSegments.length >= 1) {
			return pathSegments[0];
		}
		
		//default
		return null;
	}

	/**
	 * Strips the storage-root prefix and splits what is left on the path separator, e.g. into
	 * ["cats", "a.png"].
	 */
	private String[] getSplitPath() {
		final String rootPath =  ImagePackManager.getStorageRoot(Snapon.getAppContext()) + File.separator + "imagePacks" + File.separator;
		return imagePath.replace(rootPath, "").split(File.separator);
	}

	private void hide() {
		setVisibility(GONE);
	}

	private void initialize() {
		stickerHistory = new HistoryStore(getContext());

		previewImage = findViewById(R.id.share_sticker_image_view);
		previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs until the preview is first laid out with a size (the view starts hidden). That
				// size is kept as the full-size base for the slider scaling.
				if (previewImage.getWidth() == 0 && previewImage.getHeight() == 0) return;
				previewImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (imageHeight == -1 && imageWidth == -1) {
					imageWidth = previewImage.getWidth();
					imageHeight = previewImage.getHeight();
				}				
			}
		});

		// One thread scales the releases in turn, so the last one is the one kept
		executor = Executors.newSingleThreadExecutor();

		sizeSeekBar = findViewById(R.id.seekBar);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		
		
		
		findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		RecyclerView appsRecyclerView = findViewById(R.id.app_icons_recycler_view);
		appsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
		appsRecyclerView.setHasFixedSize(true);

		// Each app icon's tag is a package name, and that name chooses the share target.
		appsRecyclerView.setAdapter(new AppIconAdapter(getContext(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String packageName = (String) v.getTag();

				share(packageName);
			}
		}));
		
		packLabel = findViewById(R.id.label_get_more);
		packLabel.setVisibility(GONE);
		
		findViewById(R.id.share_icon).setOnClickListener(v -> onShareClicked(v));
	}

	private void onShareClicked(View v) {
		// Passes an empty package name rather than a specific target app.
		share("");
	}

	private void share(String packageName) {
		if (!TextUtils.isEmpty(imagePath)) {
			// load the image file
			File file = new File(imagePath);
			// A missing file is only logged, and the dialog stays open.
			if (file.exists()) {
				// save this image as recent
				stickerHistory.recordUsage(imagePath);

				// Use is recorded before rendering, so it counts even if rendering later fails.
				BaseTask<ImageFile> imageTask;
				
				// With no scaled copy, rendering starts from the original path and is given the
				// target package.
				if (imageFile == null) {
					imageTask = new ImagePackRenderTask(imagePath, packageName, new ConfigCallback<ImageFile>() {
						@Override
						public void onError(ConfigError error) {
							hide();
						}

						@Override
						public void onSuccess(ImageFile imageFile) {
							IntentLauncher.shareImage(getContext(), imageFile, packageName);
							hide();
						}
					});
				} else {

					// gifs and direct share targets are shared without rendering
					String ext = FileHelper.getExtension(imagePath);
					if (AppUtils.isDirectShareApp(packageName) || ext.equalsIgnoreCase("gif")) {
						IntentLauncher.shareImage(getContext(), imageFile, packageName);
						hide();
						return;
					}
					
					imageTask = new ImagePackRenderTask(imageFile, new ConfigCallback<ImageFile>() {
						@Override
						public void onError(ConfigError error) {
							hide();
						}

						@Override
						public void onSuccess(ImageFile imageFile) {
							IntentLauncher.shareImage(getContext(), imageFile, packageName);
							hide();
						}
					});

				}

				// Both render callbacks close the dialog, on success and on error.
				imageTask.execute();
			} else {
				Logger.log(getClass(), "File does not exist!");
			}
		}
	}

	private void updatePackLabel() {
		FreeImage image = null;
		if (!TextUtils.isEmpty(imagePath)) {
			// Takes the text after the last separator, so /a/b/cat.png gives cat.png.
			String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
			if (!TextUtils.isEmpty(fileName)) {
				image = FreeImageLookup.findByFileName(getContext(), fileName);
				
				if (image != null) {
					packLabel.setText(String.format(Locale.US, this.getContext().getString(R.string.label_get_more), image.getPackName()));
				}
				
			}
		}
		
		// The label shows only when the file name matches a free image, and it names that image's
		// pack.
		packLabel.setVisibility(image == null ? GONE : VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Does nothing until the layout listener has captured the base size.
		if (imageHeight > 0 || imageWidth > 0) {
			// Puts the unscaled bitmap back, replacing any scaled file shown after the last
			// release.
			previewImage.setImageBitmap(originalBitmap);
			// Progress 0 maps to 0.3 and 100 to 1.0 of the base size. For example, 50 gives 0.65,
			// so a 300 px wide base becomes 195 px.
			float coefficient = ((progress / 100f) * 0.7f) + 0.3f;
			int scaledHeight = (int) (imageHeight * coefficient);
			int scaledWidth = (int) (imageWidth * coefficient);

			// set the sticker image width and height here
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
			lp.gravity = Gravity.CENTER;
			previewImage.setLayoutParams(lp);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Progress is read here on the main thread. The worker passes progress / 100 to
		// ScaleBitmapTask, so 50 becomes 0.5.
		final int progress = seekBar.getProgress();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					ScaleBitmapTask scaleBitmapTask = new ScaleBitmapTask(imagePath, progress / 100f, null);
					// If scaling throws, imageFile is cleared, so sharing renders the original
					imageFile = scaleBitmapTask.call();
				} catch (Exception e) {
					e.printStackTrace();
					imageFile = null;
				}

				final Runnable updatePreviewRunnable = new Runnable() {
					@Override
					public void run() {
						if (imageFile != null && imageFile.getFile() != null) {
							File scaledFile = imageFile.getFile();

							// Shows the scaled file in a view reset to the full base size, undoing
							// the live resize from onProgressChanged.
							previewImage.getLayoutParams().height = imageHeight;
							previewImage.getLayoutParams().width = imageWidth;
							previewImage.requestLayout();

							// The authority must match a FileProvider declared for the app, or
							// getUriForFile throws.
							Uri imageFileUri = FileProvider.getUriForFile(getContext(), "com.zenretia.snapon.fileprovider", scaledFile);
							previewImage.setImageURI(imageFileUri);
						}
					}
				};

				// View changes must happen on the main thread, so the preview update is posted
				// there from the worker.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> updatePreviewRunnable.run());

			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// The view is done with once its window is removed; a scale already asked for still runs
		executor.shutdown();
		super.onDetachedFromWindow();
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		// The previous sticker's scaled copy must not be shared for this one
		this.imageFile = null;
		this.originalBitmap = BitmapFactory.decodeFile(imagePath);
		previewImage.setImageBitmap(originalBitmap);
		final String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
		
		final StickerStore store = new StickerStore(getContext());
		// Saved sizes are kept per pack name and file name.
		final float savedSize = store.getCoefficient(getBrandString(), fileName);

		if (savedSize > 0) {
			// This inverts the slider mapping: a saved 0.65 gives (0.35 × 1000) / 7 = 50. A size
			// of 0 or less falls back to the default setting.
			sizeSeekBar.setProgress((int) (((savedSize - 0.3f) * 1000f) / 7f));
		} else {
			sizeSeekBar.setProgress(AppSettings.getStickerSize(getContext()));
		}

		// only process this for non-gifs
		final String ext = FileHelper.getExtension(imagePath);
		if (sizeSeekBar != null) {
			// GIFs hide the slider and get no scaled copy, so imageFile stays null and sharing
			// uses the path directly.
			if (ext.equalsIgnoreCase("gif")) {
				sizeSeekBar.setVisibility(GONE);
			} else {
				sizeSeekBar.setVisibility(VISIBLE);
				// Scales at once to the restored size, exactly as a slider release would.
				onStopTrackingTouch(sizeSeekBar);
			}
		}

		updatePackLabel();
	}

}
