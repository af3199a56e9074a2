package com.zenretia.snapon.testing;

import static com.zenretia.snapon.testing.AppTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

import app.store.StickerStore;

/** Helpers for the tests of the views that size and share a sticker. */
public final class Stickers {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app that takes shared images. */
    public static void addShareTarget(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    /** Waits for the next activity the app starts (a share) and returns its intent. */
    public static Intent nextStarted() {
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    public static Uri uri(File file) {
        return FileProvider.getUriForFile(app(), "com.zenretia.snapon.fileprovider", file);
    }

    /** Writes a one-pixel gif. */
    public static File gif(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0));
        }
        return file;
    }

    /** Where ScaleBitmapTask writes the scaled copy of a sticker. */
    public static File scaledCopy(String path) {
        return new File(app().getExternalCacheDir(), new File(path).getName());
    }

    /** Waits until ScaleBitmapTask has saved the copy and the size for the slider's progress. */
    public static void waitForScaledCopy(String path, SeekBar slider) {
        String pack = path.replace(app().getFilesDir() + "/Images/imagePacks/", "").split("/")[0];
        float size = 0.3f + 0.7f * slider.getProgress() / 100;
        idleUntil(() -> BitmapFactory.decodeFile(scaledCopy(path).getPath()) != null
                && Math.abs(new StickerStore(app()).getCoefficient(pack, new File(path).getName()) - size) < 0.001f);
        SystemClock.sleep(100);
        idleUntil(() -> true);
    }

    /** Pool threads started since before that wait for work with no time-out, as a pool keeps them for good. */
    public static long keptPoolThreads(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("pool-")
                && t.getState() == Thread.State.WAITING).count();
    }

    /** Touches the slider at its start or end. */
    public static void drag(SeekBar slider, boolean toTheEnd) {
        float x = toTheEnd ? slider.getWidth() : 0;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }
}
