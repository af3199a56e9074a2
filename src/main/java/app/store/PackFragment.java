/*
 * Shows one store pack, which it picks from the catalog by the index argument. After its view is
 * created, it loads a preview image that matches the screen orientation. Once that image loads, it
 * autoplays the pack's preview video if there is one. During playback the preview image fades and
 * a background reveal is scheduled. When the video ends, the image is restored so that a tap can
 * replay it. The purchase button's label and enabled state are recomputed on resume, on refresh
 * and on billing errors. A tap on the description opens its embedded link.
 */
package app.store;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import app.fragments.BaseFragment;
import app.util.AnalyticsTracker;
import app.util.DeviceUtils;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.parse.ParseFile;
import com.parse.ParseObject;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A specific Pack fragment for details about each pack.
 */
public class PackFragment extends BaseStoreFragment implements View.OnClickListener {

    private Button purchaseButton;
    private ImageView previewImage;
    private ProgressBar spinner;
    private VideoView videoView;

    /**
     * Catalog entry chosen in onCreate. Every view and the purchase button read from it.
     */
    private ParseObject pack;
    private TextView descriptionView;
    private ImageView previewBackground;
    /**
     * Set true only after the image has loaded and a video exists. Until then, taps on the preview
     * image do nothing.
     */
    private boolean previewReady;

    /**
     * Animates previewImage from transparent to opaque over 250 ms. When the animation ends, it
     * hides the image, re-enables its clicks and clears the video's white background. Clicks stay
     * off during the fade so taps cannot restart playback in the middle of it.
     */
    private void fadeInPreview() {
        previewImage.setClickable(false);

        final Animation animation = new AlphaAnimation(0f, 1f); // Change alpha
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewImage.setVisibility(View.GONE);
                previewImage.setClickable(true);
                videoView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        previewImage.startAnimation(animation);

    }

    /**
     * position is an index into getCatalog and is passed to onCreate through the arguments bundle.
     */
    public static BaseFragment newInstance(int position) {
        PackFragment packFragment = new PackFragment();
        setIndexArgument(position, packFragment);
        return packFragment;
    }

    private void updateButton() {
        String sku = pack.getString("productIDGoogle");

        purchaseButton.setText(getActionLabel(sku));

        // When the pack is both purchased and in PurchaseStore, the button is disabled unless an
        // update exists. In that case it is re-enabled with the update label.
        boolean isPurchasedAndFree = isPurchased(sku) && isFree(sku);

        purchaseButton.setEnabled(
                !(isPurchasedAndFree) || isUpdateAvailable(sku));
    }


    private void setupVideoListeners() {
        previewImage.setClickable(false);


        // A null media controller hides the playback controls.
        videoView.setMediaController(null);
        videoView.setOnCompletionListener(new MediaPlayer
                .OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, the video is hidden and the background and preview image are
                // shown again. The image becomes clickable so a tap can replay the video.
                setVideoVisible(false);
                previewBackground.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.VISIBLE);
                previewImage.setClickable(true);
            }


        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Devices without rendering-start support are revealed as soon as the video is
                // prepared. Other devices wait for the first rendered frame, and returning true
                // marks that event as handled.
                if (!DeviceUtils.isRenderingStartSupported()) {
                    fadeInPreview();
                    scheduleVideoReveal();
                } else {
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                fadeInPreview();
                                scheduleVideoReveal();
                                return true;
                            }
                            return false;
                        }
                    });
                }

            }
        });
    }

    private void scheduleVideoReveal() {
        // Show the background shortly before the video ends,
        // and hide it together with the spinner right after playback starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewBackground.setVisibility(View.VISIBLE);
            }
        }, videoView.getDuration() - 100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewBackground.setVisibility(View.GONE);
                spinner.setIndeterminate(true);
                spinner.setVisibility(View.GONE);
            }
        }, 50);
    }

    /**
     * INVISIBLE rather than GONE keeps the video's layout size. Raising the z-order with a white
     * background while hidden covers the surface.
     */
    private void setVideoVisible(boolean visible) {

        if (visible) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setZOrderOnTop(false);

        } else {
            videoView.setVisibility(View.INVISIBLE);
            videoView.setZOrderOnTop(true);
            videoView.setBackgroundColor(Color.WHITE);
        }
    }

    private void playPreviewVideo(String previewVideo) {
        // Listeners are installed before the URI is set and playback starts, so the prepared and
        // completion callbacks are in place for the first play.
        setupVideoListeners();
        Uri video = Uri.parse(previewVideo);

        videoView.setVideoURI(video);
        startVideoPlayback();

    }

    /*
    * Show the background and loading spinner, then start the video
    * */
    private void startVideoPlayback() {
        // A replay from onClick reuses the URI that was already set. The background is made
        // non-clickable so taps fall through to nothing while loading.
        previewBackground.setClickable(false);
        previewBackground.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        setVideoVisible(true);

        videoView.start();

    }


    @Override
    public void refresh() {
        super.refresh();
        // Recomputes the button from the current purchase, free and update state.
        updateButton();
    }


    @Override
    public void onClick(View v) {
        if (v == purchaseButton) {
            purchasePack(pack);
        } else if (v == previewImage) {
            // Taps are ignored until an image has loaded with a video. A tap then runs the fade
            // and restarts the video.
            if (previewReady) {
                fadeInPreview();
                startVideoPlayback();

            }
        } else if (v == descriptionView
                && !TextUtils.isEmpty(pack.getString("packDescHref"))) {
            // Extracts the first anchor's href. For example, <a href = "X">more</a> yields X. If
            // there is no anchor, nothing happens. The tap is tracked before the browser intent
            // starts.
            Pattern pattern = Pattern.compile("<a href\\s*=\\s*\"(.+?)\"\\s*>(.+?)</a>");
            Matcher matcher = pattern.matcher(pack.getString("packDescHref"));
            if (matcher.find()) {
                String link = matcher.group(1);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                AnalyticsTracker.trackPackDescriptionLinkTap(getBaseActivity(), pack.getString(
                        "packName"), link);
                getBaseActivity().startActivity(browserIntent);
            }

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance and an attached storeActivity whose catalog is
        // already loaded, because the index reads that list directly.
        int index = getArguments().getInt("extra_index");
        pack = getCatalog().get(index);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_pack, container,
                false);
    }

    @Override
    public void onPause() {
        // spinner can still be null if the view was never created. Tabs hidden in onResume are
        // shown again when the page is left.
        if (spinner != null)
            spinner.setVisibility(View.GONE);
        super.onPause();

        if (storeActivity != null) storeActivity.showTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (storeActivity != null)
            storeActivity.hideTabs();

        // Runs after onViewCreated, so the button and pack are available. The preview image is
        // made visible again after it was hidden by a fade.
        updateButton();
        previewImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        purchaseButton = view.findViewById(R.id.purchase_button);
        previewImage = view.findViewById(R.id.preview_image_view);
        spinner = view.findViewById(R.id.spinner);
        videoView = view.findViewById(R.id.video_gif_view);

        previewBackground = view.findViewById(R.id.preview_image_bg);
        TextView tapToPlay = view.findViewById(R.id.tap_to_preview_text);

        ImageLoader loader = ImageLoader.getInstance();
        descriptionView = view.findViewById(R.id.description_text_view);
        TextView copyrightText = view.findViewById(R.id.copyright_text_view);

        descriptionView.setOnClickListener(this);

        purchaseButton.setOnClickListener(this);
        previewImage.setOnClickListener(this);

        // The white background stays until fadeInPreview's end callback makes it transparent.
        videoView.setBackgroundColor(Color.WHITE);
        spinner.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Avoid playing the preview before the image is up
        previewReady = false;

        // Landscape is chosen only when width is greater than height, so a square screen gets the
        // portrait image.
        ParseFile image = displayMetrics.widthPixels > displayMetrics.heightPixels ?
                (ParseFile) pack.get("previewLandscape") :
                (ParseFile) pack.get("previewPortrait");

        final ParseFile video;
        // instanceof is also false when the field is missing or null, and in that case the
        // tap-to-play hint is hidden.
        if (pack.get("previewVideo") instanceof ParseFile) {
            video = (ParseFile) pack.get("previewVideo");
            tapToPlay.setVisibility(View.VISIBLE);
        } else {
            video = null;
            tapToPlay.setVisibility(View.GONE);
        }


        // Without an image the spinner stops, and the video never plays, because autoplay starts
        // only from onLoadingComplete.
        if (image != null) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.NONE_SAFE)
                    .build();

            loader.displayImage(image.getUrl(), previewImage, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // A failed load stops the spinner and leaves previewReady false, so
                            // the video cannot start.
                            spinner.setIndeterminate(true);
                            spinner.setVisibility(View.GONE);


                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap bitmap) {
                            // Fix the GIF image size
                            if (!DeviceUtils.isRenderingStartSupported()) {
                                videoView.setMinimumWidth(DeviceUtils
                                        .getScreenWidth(Snapon.getAppContext()));
                            } else {
                                videoView.setMinimumWidth(DeviceUtils
                                        .getRealScreenWidth(Snapon.getAppContext()));

                            }
                            // The video's minimum height matches the loaded bitmap, so the video
                            // takes the same area as the preview image.
                            videoView.setMinimumHeight(bitmap.getHeight());

                            if (video != null) {
                                // Set before autoplay so that later taps on the restored image can
                                // replay the video.
                                previewReady = true;
                                playPreviewVideo(video.getUrl());
                            } else {
                                // No video, so loading ends here and the image alone is shown as a
                                // clickable preview.
                                spinner.setIndeterminate(true);
                                spinner.setVisibility(View.GONE);
                                previewImage.setVisibility(View.VISIBLE);
                                previewImage.setClickable(true);
                            }

                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // The spinner is shown in non-indeterminate mode while loading. Each
                            // path that hides it switches it back to indeterminate.
                            spinner.setVisibility(View.VISIBLE);
                            spinner.setIndeterminate(false);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            spinner.setVisibility(View.GONE);
                        }


                    }

            );
        } else {
            spinner.setVisibility(View.GONE);
        }

        descriptionView.setLinkTextColor(getResources().getColor(R.color.link_color));

        // The description and the anchor markup are joined and parsed as HTML so the link text is
        // rendered. The tap itself is handled in onClick, which takes the URL from the same field.
        if (!TextUtils.isEmpty(pack.getString("packDescHref"))) {
            descriptionView.setText(Html.fromHtml(pack.getString("packDesc") +
                    pack.getString("packDescHref")));
        } else {
            descriptionView.setText(pack.getString("packDesc"));

        }
        copyrightText.setText(pack.getString("copyright"));
    }

    @Override
    public void onBillingError(int error) {
        // The button is updated before the base class shows its toast, and possibly before it
        // finishes the activity.
        updateButton();
        super.onBillingError(error);

    }

}
