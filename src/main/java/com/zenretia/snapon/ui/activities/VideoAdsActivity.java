/*
 * Plays a full-screen video ad from a URL passed in the launching intent, and keeps the user on it
 * until the ad counts as done. onCreate reads the intent extras, shows the inherited loading
 * dialog and starts playback. The prepared listener closes that dialog and clears the white
 * background once frames can be seen. The completed flag is set either when playback ends or when
 * the video is touched, and only then do the back press and the close button leave the screen.
 * Touching the video also opens the click URL and logs the tap.
 */
package com.zenretia.snapon.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import app.util.AnalyticsTracker;
import app.util.DeviceUtils;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.ui.activities.abs.BaseActivity;

public class VideoAdsActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener
{

    private VideoView videoView;
    private String adUrl;
    private String clickUrl;
    private String packName;
    private ImageView closeButton;
    /**
     * Gate for leaving the screen: it is false until playback completes or the video is touched,
     * and onBackPressed ignores back presses while it is false.
     */
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so both flags are set ahead of
        // any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // super.onCreate creates loadingDialog in BaseActivity, so it must run before that dialog
        // is shown below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_ads);

        videoView = findViewById(R.id.video_ads);

        closeButton = findViewById(R.id.close_ads_button);
        completed = false;
        closeButton.setOnClickListener(this);

        videoView.setBackgroundColor(Color.WHITE);

        videoView.setMinimumWidth(DeviceUtils.getScreenWidth(Snapon.getInstance()));
        videoView.setMinimumHeight(DeviceUtils.getScreenHeight(Snapon.getInstance()));
        videoView.setOnTouchListener(this);

        adUrl = getIntent().getStringExtra("EXTRA_URL");
        clickUrl = getIntent().getStringExtra("EXTRA_CLICK_URL");
        packName = getIntent().getStringExtra("EXTRA_PACK");
        // With no ad URL nothing plays and completion never fires, so completed can only be set by
        // touching the video.
        if (!TextUtils.isEmpty(adUrl))
        {
            loadingDialog.show();
            playVideo(adUrl);
        }
    }

    private void playVideo(String url)
    {
        // Listeners are attached before setVideoURI starts preparing the player.
        setupVideoListeners();
        Uri uri = Uri.parse(url);

        videoView.setVideoURI(uri);
        videoView.start();
    }

    private void setupVideoListeners()
    {
        // A null media controller shows no playback controls, so the ad cannot be paused or
        // skipped from the screen.
        videoView.setMediaController(null);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                completed = true;
                videoView.setBackgroundColor(Color.WHITE);

                // show close video button
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Once the player is prepared, the loading dialog shown in onCreate is closed
                // here.
                dismissDialog(loadingDialog);

                // Keeps the white background on the VideoView
                // until the first frame is rendered where needed
                if (!DeviceUtils.isRenderingStartSupported())
                {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
                else
                {
                    // On devices that report rendering start, the background is cleared only when
                    // the first frame is drawn; returning true marks that info event as handled,
                    // and every other code returns false.
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
                    {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra)
                        {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                            {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v == videoView)
        {
            completed = true;

            if (!TextUtils.isEmpty(clickUrl))
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                AnalyticsTracker.trackVideoAdTap(this, packName, clickUrl);
                startActivity(i);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v == closeButton)
        {
            // Going through onBackPressed makes the close button obey the same completed gate.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // While completed is false the back press is swallowed and the activity stays open.
        if (completed)
            super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (videoView != null)
        {
            // Each resume puts the white background back, covering the video view until the
            // listeners clear it again.
            videoView.setBackgroundColor(Color.WHITE);
        }
    }
}
