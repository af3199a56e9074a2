/*
 * Shows a dialog that previews a sticker image, lets the user resize it with a slider and shares
 * it to a chosen app. Setup decodes the image, restores a saved scale onto the slider and starts a
 * first scale on a single background thread, and each slider release queues another. Scaled
 * results land in the volatile imageFile, and the preview update is posted back to the main
 * thread. Sharing records history, then launches an intent with the scaled file, renders it
 * through ImagePackRenderTask, or renders the original path when no scaled file exists.
 */
package app.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ConfigCallback;
import app.error.ConfigError;
import adapter.AppIconAdapter;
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
import com.zenretia.snapon.model.ImageFile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareStickerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private String imagePath = null;
    /**
     * Written by the executor thread in scaleImage and read on the main thread in shareImage and
     * updatePreviewImage, hence volatile; null means no usable scaled file.
     */
    private volatile ImageFile imageFile;
    private boolean saveToFavs = true;
    private boolean sendAnalytics = true;
    private HistoryStore stickerHistory;
    private ImageView imagePreview;
    /**
     * Both sizes stay -1 until the first layout of the preview, and onProgressChanged does nothing
     * until then.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private Bitmap previewBitmap;
    private ExecutorService executor;

    /**
     * Renders from the original imagePath rather than a scaled file; success launches the share
     * intent, and both outcomes close the dialog.
     */
    private void shareToApp(final String app) {
        ConfigCallback<ImageFile> callback = new ConfigCallback<ImageFile>() {
            @Override
            public void onSuccess(ImageFile data) {
                Logger.info(ShareStickerDialogFragment.class, "app: " + app);
                IntentLauncher.launchShareIntent(getActivity(), data, app, sendAnalytics);
                ShareStickerDialogFragment.this.dismiss();
            }

            @Override
            public void onError(ConfigError error) {
                ShareStickerDialogFragment.this.dismiss();
            }
        };

        new ImagePackRenderTask(imagePath, app, callback).execute();
    }

    /**
     * With root "/r/imagePacks/" and imagePath "/r/imagePacks/cats/a.png", the parts are ["cats",
     * "a.png"], giving "cats"; the result feeds the StickerStore lookup.
     */
    private String getImagePackName() {
        String parts[] = getImagePackPathParts();
        return parts.length >= 1 ? parts[0] : null;
    }

    private String[] getImagePackPathParts() {
        String imagePackRoot = ImagePackManager.getStorageRoot(Snapon.getInstance()) + File.separator + "imagePacks" + File.separator;
        // If imagePath is not under the root, nothing is removed, so an absolute path splits with
        // an empty first part and the pack name becomes "".
        String packPath = imagePath.replace(imagePackRoot, "");
        return packPath.split(File.separator);
    }

    private void setupViews(View rootView) {
        imagePreview = rootView.findViewById(R.id.share_sticker_image_view);
        imagePreview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener at once makes it run a single time, so later
                        // layout changes from the slider never overwrite the measured full size.
                        imagePreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (imageHeight == -1 && imageWidth == -1) {
                            imageWidth = imagePreview.getWidth();
                            imageHeight = imagePreview.getHeight();
                        }
                    }
                });
        SeekBar seekBar = rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The decoded bitmap is kept so onProgressChanged can show the unscaled image again while
        // the user drags.
        previewBitmap = BitmapFactory.decodeFile(imagePath);
        String extension = FileHelper.getExtension(imagePath);
        imagePreview.setImageBitmap(previewBitmap);

        String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        StickerStore store = new StickerStore(getContext());
        // A value of zero or below means no stored scale, which selects the app-wide sticker size
        // setting instead.
        float coef = store.getCoefficient(getImagePackName(), fileName);
        // Turn a stored scale (0.3 to 1) back into slider progress
        int progress = coef > 0 ? (int)((coef - 0.3f) * 1000 / 7) : AppSettings.getStickerSize(getContext());
        // Any progress callback fired here changes nothing yet, because the preview has not been
        // measured.
        seekBar.setProgress(progress);

        if (extension.equalsIgnoreCase("gif")) {
            // GIFs never get a slider release or an initial scale, so imageFile stays null and
            // sharing goes through shareToApp.
            seekBar.setVisibility(View.GONE);
        }
        else {
            seekBar.setVisibility(View.VISIBLE);
            // Queues a scale at the restored progress so a scaled file is ready before the user
            // touches the slider.
            onStopTrackingTouch(seekBar);
        }

        RecyclerView appIconList = rootView.findViewById(R.id.app_icons_recycler_view);
        // One span in a horizontal grid lays the app icons out as a single scrolling row.
        appIconList.setLayoutManager(new GridLayoutManager(getActivity(), 1,
                GridLayoutManager.HORIZONTAL, false));
        appIconList.setHasFixedSize(true);
        appIconList.setAdapter(new AppIconAdapter(getActivity(), this::onAppIconClicked));

        TextView getMoreLabel = rootView.findViewById(R.id.label_get_more);
        getMoreLabel.setVisibility(View.GONE);
        View shareIcon = rootView.findViewById(R.id.share_icon);
        shareIcon.setOnClickListener(this::onShareIconClicked);
    }

    private void onAppIconClicked(View view) {
        // Each icon view carries its target app as a String tag, which becomes the app argument.
        shareImage((String)view.getTag());
    }

    private void onShareIconClicked(View view) {
        // An empty app name makes shareImage launch the intent directly whenever a scaled file
        // exists.
        shareImage("");
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        getDialog().dismiss();
    }

    private void updatePreviewImage() {
        // With no scaled file yet, the preview keeps whatever onProgressChanged last set.
        if(imageFile != null && imageFile.getFile() != null) {
            File file = imageFile.getFile();
            // Restores the measured full size that onProgressChanged shrank; if no layout has
            // happened yet, -1 equals MATCH_PARENT.
            imagePreview.getLayoutParams().height = imageHeight;
            imagePreview.getLayoutParams().width = imageWidth;
            imagePreview.requestLayout();
            // FileProvider needs this authority to match a provider declared for the app, or the
            // call throws.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.zenretia.snapon.fileprovider", file);
            imagePreview.setImageURI(uri);
        }
    }

    private void scaleImage(int progress) {
        try {
            // Example: progress 50 is passed to the task as 0.5f.
            float progressFloat = progress / 100f;
            ScaleBitmapTask task = new ScaleBitmapTask(imagePath, progressFloat, null);
            // Runs synchronously on an executor thread. If it fails, imageFile is cleared, so
            // sharing renders the original rather than an older or broken scale.
            imageFile = task.call();
        }
        catch (Exception e) {
            e.printStackTrace();
            imageFile = null;
        }

        // View changes must run on the main thread, so the preview update is posted there after
        // each scale.
        new Handler(Looper.getMainLooper()).post(this::updatePreviewImage);
    }

    private void shareImage(String app) {
        // A missing file stops here, before history is recorded or any render starts.
        if(new File(imagePath).exists() == false) {
            Logger.warn(ShareStickerDialogFragment.class, "File does not exist!");
            return;
        }

        if(saveToFavs) {
            // Usage is recorded before the render or intent runs, so it counts even if rendering
            // later fails.
            stickerHistory.recordUsage(imagePath);
        }
        String extension = FileHelper.getExtension(imagePath);

        if (imageFile == null) {
            shareToApp(app);
        } else if (AppUtils.isEmptyString(app) || extension.equalsIgnoreCase("gif")) {
            // Empty app or GIF sends the current scaled file straight to the intent without
            // another render.
            IntentLauncher.launchShareIntent(getActivity(), imageFile, app, sendAnalytics);
            dismiss();
        } else {
            sendImageFile(imageFile, app);
        }
    }

    private void sendImageFile(ImageFile imageFile, final String app) {
        ConfigCallback<ImageFile> callback = new ConfigCallback<ImageFile>() {
            @Override
            public void onSuccess(ImageFile data) {
                Logger.info(ShareStickerDialogFragment.class, "app: " + app);
                IntentLauncher.launchShareIntent(getActivity(), data, app, sendAnalytics);
                ShareStickerDialogFragment.this.dismiss();
            }

            @Override
            public void onError(ConfigError error) {
                ShareStickerDialogFragment.this.dismiss();
            }
        };
        // Unlike shareToApp, this renders from the scaled file and passes no app name to the task;
        // both outcomes close the dialog.
        new ImagePackRenderTask(imageFile, callback).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here; a missing boolean key reads as false, replacing the
        // true defaults of the fields.
        imagePath = getArguments().getString("imagePath");
        saveToFavs = getArguments().getBoolean("save_to_favs");
        sendAnalytics = getArguments().getBoolean("send_analytics");
        stickerHistory = new HistoryStore(getActivity());
        // The pool must exist before setupViews, which starts the first scale. One thread scales
        // the releases in turn, so the last one is the one kept.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // A scale already asked for still runs; the thread then ends.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog places the view itself.
        View rootView = inflater.inflate(R.layout.fragment_send_image_dialog, null);

        builder.setView(rootView)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    onCancelClicked(dialog, which);
                });
        // Views are wired before the dialog is built, so the first scale is already queued when it
        // shows.
        setupViews(rootView);

        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With either dimension measured the preview is resized; the other may still be -1 and
        // produce a negative size.
        if (imageHeight > 0 || imageWidth > 0) {
            // Drops any scaled URI image so dragging always resizes the original bitmap.
            imagePreview.setImageBitmap(previewBitmap);

            float fraction = (float) progress / 100;
            // Map the progress to a scale from .3f to 1f
            fraction = fraction * (1f - 0.3f) + 0.3f;

            // Example: progress 50 gives 0.65, so a 400 by 300 preview becomes 260 by 195.
            int newHeight = (int) (imageHeight * fraction);
            int newWidth = (int) (imageWidth * fraction);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            imagePreview.setLayoutParams(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Progress is read on the main thread before queueing, so each queued scale uses the value
        // at release time.
        final int progress = seekBar.getProgress();
        executor.execute(() -> scaleImage(progress));
    }

}
