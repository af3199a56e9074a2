package com.zenretia.snapon.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.store2.HistoryStore;
import app.store2.StickerStore;
import app.util.AppSettings;

/** Issue 6, jobs 4 and 5: the send view the keyboard opens for a sticker, its slider and its sharing. */
public class SendStickerViewTest extends OverlayCase {

    @Before
    public void shareTargets() {
        for (String app : new String[] {"com.chat.app", "com.whatsapp"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
        }
    }

    /** Opens the keyboard, taps the sticker in the pack at the given strip position and waits for its scaled copy. */
    void choose(int pack, String path) {
        open();
        list(R.id.packs_recycler_view).getChildAt(pack).performClick();
        idle();
        scaledCopy(path).delete();
        sticker(path).performClick();
        idle();
        if (!path.endsWith(".gif")) idleUntil(() -> BitmapFactory.decodeFile(scaledCopy(path).getPath()) != null);
        SystemClock.sleep(100);
        idle();
    }

    File scaledCopy(String path) {
        return new File(app.getExternalCacheDir(), new File(path).getName());
    }

    SeekBar slider() {
        return (SeekBar) view(R.id.seekBar);
    }

    void drag(float x) {
        SeekBar slider = slider();
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    View appIcon(String packageName) {
        RecyclerView apps = list(R.id.app_icons_recycler_view);
        for (int i = 0; i < apps.getChildCount(); i++) if (packageName.equals(apps.getChildAt(i).getTag())) return apps.getChildAt(i);
        throw new AssertionError(packageName);
    }

    /** The image a share intent carries. */
    Bitmap sent(Intent intent) throws Exception {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void sliderStartsAtTheSizeSettingResizesThePreviewAndSavesTheSizeOnRelease() {
        AppSettings.setStickerSize(app, 40);
        start();
        choose(0, LEAF);
        assertEquals(View.VISIBLE, view(R.id.send_sticker_view).getVisibility());
        assertEquals(40, slider().getProgress());
        assertEquals("Get more in Leaves", ((TextView) view(R.id.label_get_more)).getText().toString());
        View preview = view(R.id.share_sticker_image_view);
        int fullWidth = preview.getWidth();
        assertTrue(fullWidth > 0);

        scaledCopy(LEAF).delete();
        drag(0);
        assertEquals(0, slider().getProgress());
        assertEquals((int) (fullWidth * 0.3f), preview.getLayoutParams().width);
        idleUntil(() -> scaledCopy(LEAF).exists());
        assertEquals(0.3f, new StickerStore(app).getCoefficient("free", "free_leaf.png"), 0.001f);
        assertEquals(64, BitmapFactory.decodeFile(scaledCopy(LEAF).getPath()).getWidth());

        view(R.id.button_cancel).performClick();
        assertEquals(View.GONE, view(R.id.send_sticker_view).getVisibility());
        choose(0, LEAF);
        assertEquals(0, slider().getProgress());
    }

    @Test
    public void gifsHaveNoSliderAndAreSentAsTheyAreAndOtherPacksHaveNoGetMoreLabel() throws Exception {
        start();
        File gif = new File(new File(BOLT).getParent(), "dance.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(android.util.Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0));
        }
        choose(1, BOLT);
        assertEquals(View.VISIBLE, slider().getVisibility());
        assertEquals(View.GONE, view(R.id.label_get_more).getVisibility());
        view(R.id.button_cancel).performClick();
        choose(1, gif.getPath());
        assertEquals(View.GONE, slider().getVisibility());

        appIcon("com.chat.app").performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Uri sent = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FileProvider.getUriForFile(app, "com.zenretia.snapon.fileprovider", gif), sent);
    }

    @Test
    public void anAppIconSendsACopyOnAWhiteBackgroundToThatAppAndRecordsTheSticker() throws Exception {
        start();
        choose(0, LEAF);
        assertEquals(0, Color.alpha(BitmapFactory.decodeFile(LEAF).getPixel(0, 0)));
        appIcon("com.chat.app").performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.chat.app", share.getPackage());
        assertEquals(Color.WHITE, sent(share).getPixel(0, 0));
        assertEquals(List.of(LEAF), new HistoryStore(app).getRecentImagePaths());
        assertEquals(View.GONE, view(R.id.send_sticker_view).getVisibility());
    }

    @Test
    public void directShareAppsAndTheChooserGetTheScaledCopyAsItIs() throws Exception {
        start();
        choose(0, SUN);
        appIcon("com.whatsapp").performClick();
        idle();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(0, Color.alpha(sent(share).getPixel(0, 0)));

        choose(0, SUN);
        view(R.id.share_icon).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(share.getPackage());
        assertEquals(0, Color.alpha(sent(share).getPixel(0, 0)));
    }

    @Test
    public void aMissingStickerFileIsOnlyLogged() {
        start();
        choose(0, LEAF);
        new File(LEAF).delete();
        view(R.id.share_icon).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("SendStickerView").stream().anyMatch(l -> l.msg.equals("File does not exist!")));
        assertEquals(View.VISIBLE, view(R.id.send_sticker_view).getVisibility());
        assertTrue(new HistoryStore(app).getRecentImagePaths().isEmpty());
    }
}
