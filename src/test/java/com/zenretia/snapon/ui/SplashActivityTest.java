/*
 * Drives SplashActivity under Robolectric through three ways out of it. With a config and a saved
 * download it shows the updates toast and opens StoreActivity. With a config that lacks packsOrder
 * it still reaches the store without logging. With a required version it shows an update dialog
 * whose two buttons open a website and the market listing. Each test seeds its data through
 * StoreData before the activity is built. Each then goes through start(), so it begins with the
 * progress view already shown.
 */
package com.zenretia.snapon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.parse.ParseObject;
import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.StoreData;
import com.zenretia.snapon.ui.activities.SplashActivity;
import com.zenretia.snapon.ui.activities.StoreActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.storage.DownloadStore;

public class SplashActivityTest extends AppTest {

    /**
     * Builds and sets up the activity, then runs the main looper two seconds ahead. The progress
     * view must be hidden right after setup and visible by then, so it appears only after a delay
     * of no more than two seconds.
     */
    private SplashActivity start() {
        assertEquals(Snapon.class, RuntimeEnvironment.getApplication().getClass());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View progress = splash.findViewById(R.id.progress);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The main looper is paused in Robolectric, so the two seconds pass only here, and only
        // tasks due within them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, progress.getVisibility());
        return splash;
    }

    @Test
    public void withTheConfigAndTheStoreLoadedItSaysUpdatesAreAvailableAndGoesToTheStore() {
        // 86400000 ms is 24 hours, so the first argument is a time one day after now. The other
        // test passes 1000 ms instead.
        StoreData.seed(System.currentTimeMillis() + 86400000, Map.of("packsOrder", List.of(StoreData.FREE)));
        ParseObject download = ParseObject.create("DownloadPackAndroid");
        download.put("productIDGoogle", StoreData.FREE);
        // The saved download carries the same product id that packsOrder lists, and with this
        // setup the test expects the updates toast.
        DownloadStore.saveDownload(RuntimeEnvironment.getApplication(), download);
        SplashActivity splash = start();
        // Returns once the splash has called finish, which happens only after it has decided where
        // to go next.
        idleUntil(splash::isFinishing);
        assertTrue(ShadowToast.showedToast(splash.getString(R.string.message_updates_available)));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aConfigWithoutPacksOrderIsNoFailureAndTheStoreFollows() {
        StoreData.seed(1000, Map.of());
        SplashActivity splash = start();
        idleUntil(splash::isFinishing);
        // A missing packsOrder must not write anything under the ConfigLogger tag.
        assertTrue(ShadowLog.getLogsForTag("ConfigLogger").isEmpty());
        assertEquals(StoreActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequiredUpdateAsksFirstAndStoresTheChoice() {
        StoreData.seed(1000, Map.of("packsOrder", List.of(), "androidRequiredVersion", 2, "androidUpdateMessage", "Please update"));
        SplashActivity splash = start();
        // The store's download dialog may come first, when the store loads before the config.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please update".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach their listener through a handler message, so the looper must
        // run before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.vendor.example/", shadowOf(splash).getNextStartedActivity().getDataString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.zenretia.snapon", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
        // The choice is kept in the private settings preferences (mode 0), under
        // splash_update_shown.
        assertTrue(splash.getSharedPreferences("com.zenretia.snapon.settings", 0).getBoolean("splash_update_shown", false));
    }
}
