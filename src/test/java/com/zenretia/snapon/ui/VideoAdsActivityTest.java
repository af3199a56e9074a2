/*
 * Opens VideoAdsActivity with a video URL, a click URL and a pack name, and checks how the ad
 * plays. A loading dialog shows until the player reports prepared, which the test triggers by hand
 * because Robolectric plays no media. Back does nothing until the ad is tapped. A tap opens the
 * click URL in a VIEW intent and logs an event named after the pack, and after that back finishes
 * the screen. Completion reveals the close button, and with no URL nothing plays and no dialog
 * appears.
 */
package com.zenretia.snapon.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.ui.activities.VideoAdsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The video ad screen. */
public class VideoAdsActivityTest extends AppTest {
    static final String AD = "https://ads.example/ad.mp4";
    static final String CLICK = "https://ads.example/pack";

    /**
     * Only the video URL varies between tests. The click URL and the pack "Cats" stay fixed, and
     * the tap event is matched on them.
     */
    VideoAdsActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdsActivity.class)
                .putExtra("EXTRA_URL", url).putExtra("EXTRA_CLICK_URL", CLICK).putExtra("EXTRA_PACK", "Cats");
        return Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
    }

    @Test
    public void adPlaysAndATapOpensTheClickUrl() {
        VideoAdsActivity ad = open(AD);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        VideoView video = ad.findViewById(R.id.video_ads);
        ShadowVideoView player = shadowOf(video);
        assertEquals(AD, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Calls the listener the activity registered, standing in for the player becoming ready.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Before any tap or completion, back must leave the activity running.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        // A single ACTION_DOWN at (10, 10) counts as the tap; no ACTION_UP is sent.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent click = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(CLICK, click.getDataString());
        // The line format is the event name followed by key=value pairs in key order. The trailing
        // space makes the label end exactly at the click URL.
        idleUntil(() -> events().stream().anyMatch(e -> e.startsWith("Cats category=videoAdTap label=" + CLICK + " ")));
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void completionShowsTheCloseButton() {
        VideoAdsActivity ad = open(AD);
        View close = ad.findViewById(R.id.close_ads_button);
        assertEquals(View.GONE, close.getVisibility());
        // Completion is fired through the activity's own listener, since the shadow video never
        // ends by itself.
        shadowOf((VideoView) ad.findViewById(R.id.video_ads)).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void withoutAUrlNothingPlays() {
        VideoAdsActivity ad = open(null);
        // Null means no dialog has been shown since Robolectric reset its dialog state for this
        // test.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf((VideoView) ad.findViewById(R.id.video_ads)).getVideoURIString());
    }
}
