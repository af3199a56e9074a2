/*
 * Robolectric tests that build real activities with their controllers. Only the update test seeds
 * the backend: it then drives a pause-to-resume cycle and waits for the prompt that the fetched
 * config brings. The menu test clicks each menu item and pops the intent each click starts, so
 * every assertion sees only its own item. Rating dialogs choose between a share chooser and the
 * store link. The tutorial test recreates the activity and closes its dialog fragment.
 */
package com.zenretia.snapon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.zenretia.snapon.R;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.StoreData;
import com.zenretia.snapon.ui.activities.SettingsActivity;
import com.zenretia.snapon.ui.activities.TakePhotoActivity;
import com.zenretia.snapon.ui.activities.TutorialActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What every screen does: the update prompt on coming back, the menu, and the tutorial. */
public class ActionBarScreensTest extends AppTest {

    @Test
    public void comingBackOffersANewerVersionOnce() throws InterruptedException {
        // The config says version 2 is the latest, and the test expects that to count as newer
        // than the installed app, so a prompt is due.
        StoreData.seed(1000, Map.of("packsOrder", List.of(), "androidLatestVersion", 2, "androidUpdateMessage", "New version"));
        ActivityController<TakePhotoActivity> controller = Robolectric.buildActivity(TakePhotoActivity.class).setup();
        // The first resume after setup does not matter here; only this stop, restart and resume
        // cycle stands for coming back to the screen.
        controller.pause().stop().restart().start().resume();
        // The config arrives from the backend on another thread and its result is posted to the
        // main looper, so the test polls instead of idling once.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(prompt).getMessage());
        // The test expects the negative button, not the positive one, to open the store listing.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the handlers posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.zenretia.snapon", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Forgets the first prompt, so that a null later means no new dialog was shown.
        ShadowAlertDialog.reset();
        controller.pause().stop().restart().start().resume();
        // There is no event to wait for when no prompt should come. The fixed sleep gives
        // background work time to post, and the idle then runs whatever was posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theMenuOpensSettingsPagesTutorialAndRating() {
        // No seed: the menu works without backend data.
        TakePhotoActivity screen = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // getNextStartedActivity removes the intent it answers, so each check reads only the
        // intent started by the click just before it.
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_tutorial);
        assertEquals(TutorialActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_contact_us);
        assertEquals("https://www.vendor.example/contact/", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(R.id.action_faq);
        assertEquals("https://www.vendor.example/services-faq/", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(R.id.action_privacy_policy);
        assertEquals("https://www.vendor.example/services-privacy-policy/", shadowOf(screen).getNextStartedActivity().getDataString());

        shadowOf(screen).clickMenuItem(R.id.action_rate_us);
        ((RatingBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rating_bar)).setRating(3);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).clickMenuItem(R.id.action_rate_us);
        ((RatingBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rating_bar)).setRating(5);
        assertEquals("market://details?id=com.zenretia.snapon", shadowOf(screen).getNextStartedActivity().getDataString());
        // From here on, starting an activity that nothing resolves throws, so the store intent
        // fails and the screen shows its toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        shadowOf(screen).clickMenuItem(R.id.action_rate_us);
        ((RatingBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rating_bar)).setRating(4);
        assertEquals("Failed to launch Google Play", ShadowToast.getTextOfLatestToast());

        // The home (up) item finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTutorialShowsUntilItIsClosed() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity first = controller.get();
        // recreate destroys and rebuilds the activity the way a configuration change would. The
        // old instance is not finishing, and only one fragment, the restored dialog, is present
        // afterwards.
        TutorialActivity tutorial = controller.recreate().get();
        assertFalse(first.isFinishing());
        assertEquals(1, tutorial.getSupportFragmentManager().getFragments().size());
        DialogFragment dialog = (DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(tutorial.isFinishing());
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal reach the activity before it is checked for finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.isFinishing());
    }
}
