/*
 * Drives EmojiService under Robolectric the way a user would. start() installs two apps that take
 * images, creates the service, and takes the newest view in the window manager as the overlay.
 * Helpers then find views by id and list children by the tag each one carries: a path for
 * stickers, a package name for app icons. idle() advances the main looper 400 ms so clicks, posts
 * and layout settle before asserts. The tests cover bundled pack copying, the keyboard and its
 * pack strip, favourites, hiding, new-pack selection, the size slider and sending through share
 * intents. stop() destroys a service still running after each test.
 */
package com.zenretia.snapon.service;

import static com.zenretia.snapon.testing.Stickers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.service.EmojiService;
import com.zenretia.snapon.main.service.views.KeyboardLayout;
import com.zenretia.snapon.testing.AppTest;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.store.HistoryStore;
import app.util.AppSettings;
import app.util.PreferenceStore;

/** The emoji service's keyboard and send view, worked as a user works them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiServiceTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Packs live under files/Images/imagePacks. The three paths are images from the bundled packs
     * that the tests expect on disk once the service has started.
     */
    final String PACKS = app.getFilesDir() + "/Images/imagePacks/";
    final String LEAF = PACKS + "free/FreeImages/images/free_leaf.png";
    final String SUN = PACKS + "free/FreeImages/images/free_sun.png";
    final String BOLT = PACKS + "MakersFixers/MakersFixers/images/makers_bolt.png";

    ServiceController<EmojiService> service;
    KeyboardLayout overlay;

    /** Installs two apps that take images and starts the service. */
    void start() {
        addShareTarget("com.chat.app");
        addShareTarget("com.whatsapp");
        service = Robolectric.buildService(EmojiService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The last view added to the shadow window manager is taken as the keyboard overlay that
        // all view lookups search.
        overlay = (KeyboardLayout) windows.getViews().get(windows.getViews().size() - 1);
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    View view(int id) {
        return overlay.findViewById(id);
    }

    RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    void open() {
        view(R.id.button_open_keyboard).performClick();
        idle();
    }

    int rows() {
        // Reads the grid's span count, which the tests treat as its number of rows: 3 in portrait,
        // 1 in landscape.
        return ((GridLayoutManager) list(R.id.images_recycler_view).getLayoutManager()).getSpanCount();
    }

    /** The paths the sticker grid shows, in order. */
    List<String> grid() {
        List<String> paths = new ArrayList<>();
        RecyclerView grid = list(R.id.images_recycler_view);
        // Only attached children are read, so the list holds the stickers laid out at that moment,
        // in layout order, each given by its path tag.
        for (int i = 0; i < grid.getChildCount(); i++) paths.add((String) grid.getChildAt(i).getTag());
        return paths;
    }

    View item(int id, Object tag) {
        RecyclerView list = list(id);
        // Fails with the missing tag in the message instead of returning null, so a wrong id or
        // path is reported where it happens.
        for (int i = 0; i < list.getChildCount(); i++) if (tag.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        throw new AssertionError(tag + " not in the list");
    }

    View pack(int position) {
        return list(R.id.packs_recycler_view).getChildAt(position);
    }

    View sticker(String path) {
        return item(R.id.images_recycler_view, path);
    }

    @Test
    public void bundledPacksAreCopiedOnceAndShownWithIcons() {
        start();
        assertTrue(new File(LEAF).exists() && new File(SUN).exists() && new File(BOLT).exists());
        // FreeImageLookup finds the copied leaf image by its file name and names its pack
        // "Leaves".
        assertEquals("Leaves", lookup.FreeImageLookup.findByFileName(app, "free_leaf.png").getPackName());
        open();
        assertEquals(2, list(R.id.packs_recycler_view).getChildCount());
        String[] icons = {"free/FreeImages/kb_icon_selected@3x.png", "MakersFixers/MakersFixers/kb_icon@3x.png"};
        for (int i = 0; i < 2; i++) {
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) pack(i)).getDrawable();
            // Each strip icon must match the bitmap decoded from its pack's icon file: the
            // selected icon for the first pack, which is open, and the plain icon for the second.
            assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeFile(PACKS + icons[i])));
        }
        service.destroy();

        // BOLT is deleted before the restart, and the restarted service does not bring it back.
        // The second pack's grid then shows a single image.
        new File(BOLT).delete();
        start();
        open();
        pack(1).performClick();
        idle();
        assertFalse(new File(BOLT).exists());
        assertEquals(1, grid().size());

        open();
        // The gap between the first two pack icons is the dimen_1 size in pixels.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dimen_1), pack(1).getLeft() - pack(0).getRight());
    }

    @Test
    public void keyboardOpensOnTheFirstPackAndHandsOverASticker() {
        start();
        open();
        assertEquals(View.VISIBLE, view(R.id.keyboard_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.favorites_image_button).getVisibility());
        assertEquals(List.of(LEAF, SUN), grid());
        assertEquals(3, rows());
        // The keyboardOpened event may be logged after the click settles, so the test waits for it
        // in the event log.
        idleUntil(() -> events().stream().anyMatch(e -> e.startsWith("keyboardOpened category=appUsage")));

        pack(1).performClick();
        idle();
        assertEquals(BOLT, grid().get(0));

        // Tapping a sticker swaps the keyboard for the send view. Nothing is recorded in history
        // until the sticker is sent.
        sticker(BOLT).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.send_sticker_view).getVisibility());
        assertTrue(new HistoryStore(app).getRecentImagePaths().isEmpty());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasOneRow() {
        start();
        open();
        assertEquals(1, rows());
    }

    @Test
    public void favouritesMostUsedFirstAndLongPressRemoves() {
        start();
        HistoryStore history = new HistoryStore(app);
        // LEAF is used once and BOLT twice. The keyboard therefore opens on favourites, with the
        // button selected, ordered by use: BOLT, then LEAF.
        history.recordUsage(LEAF);
        history.recordUsage(BOLT);
        history.recordUsage(BOLT);
        open();
        assertTrue(view(R.id.favorites_image_button).isSelected());
        assertEquals(List.of(BOLT, LEAF), grid());

        // A long press in favourites removes the sticker from recents with a toast and leaves the
        // keyboard open.
        sticker(BOLT).performLongClick();
        idle();
        assertEquals("Sticker removed from recents", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(LEAF), grid());
        assertEquals(View.VISIBLE, view(R.id.keyboard_view).getVisibility());

        pack(0).performClick();
        idle();
        ShadowToast.reset();
        // In a pack's grid a long press does nothing: no toast appears, and favourites still hold
        // only LEAF.
        sticker(SUN).performLongClick();
        assertNull(ShadowToast.getLatestToast());
        view(R.id.favorites_image_button).performClick();
        idle();
        assertEquals(List.of(LEAF), grid());
    }

    @Test
    public void backAndATouchOutsideHideTheKeyboard() {
        start();
        open();
        // A back press, down then up, hides the keyboard. After that, a back key down is no longer
        // consumed, so dispatchKeyEvent returns false.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
        assertFalse(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        open();
        // A touch down at (-5, -5) lies outside the keyboard view and hides it.
        view(R.id.keyboard_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -5, -5, 0));
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
    }

    @Test
    public void newPackIsSelectedOnceWithAMessage() throws Exception {
        start();
        File images = new File(PACKS + "cats/obj1/images");
        images.mkdirs();
        File cat = new File(images, "cat.png");
        java.nio.file.Files.copy(new File(LEAF).toPath(), cat.toPath());
        new HistoryStore(app).recordUsage(SUN);
        // Marks the "cats" pack as newly bought. The next open must select it (third in the strip)
        // and show its image with a toast, even though history holds SUN.
        PreferenceStore.setNewBoughtPackId(app, "cats");
        open();
        assertEquals(List.of(cat.getPath()), grid());
        assertEquals("Your new pack is ready", ShadowToast.getTextOfLatestToast());
        assertTrue(pack(2).isSelected());

        sticker(cat.getPath()).performClick();
        idle();
        ShadowToast.reset();
        open();
        // After one use the mark is gone: the next open falls back to favourites with SUN and
        // shows no toast.
        assertEquals(List.of(SUN), grid());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Taps the overlay where the view is, as a finger does: the view on top at that point gets it. */
    void tap(View target) {
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        overlay.getLocationInWindow(origin);
        // The target's centre is taken relative to the overlay's window position, so the down and
        // up sent to the overlay go through its hit testing to whichever view is on top there.
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void openButtonStepsAsideWhileTheKeyboardOrTheSendViewIsOpen() throws Exception {
        File images = new File(PACKS + "cats/obj1/images");
        images.mkdirs();
        java.nio.file.Files.copy(new File(LEAF).toPath(), new File(images, "cat.png").toPath());
        start();
        // While a sticker's send view is open the open button is gone. Cancelling brings it back.
        choose(0, SUN);
        assertEquals(View.GONE, view(R.id.button_open_keyboard).getVisibility());
        tap(view(R.id.button_cancel));
        assertEquals(View.VISIBLE, view(R.id.button_open_keyboard).getVisibility());

        open();
        assertEquals(View.GONE, view(R.id.button_open_keyboard).getVisibility());
        tap(pack(2));
        assertTrue(pack(2).isSelected());
        // A back key up alone, with no down, is enough to hide the keyboard and bring the open
        // button back.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.VISIBLE, view(R.id.button_open_keyboard).getVisibility());
    }

    /** Drags a finger along the view by dx, held still before it lets go, so the list does not fling. */
    static void swipe(View view, float dx) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger goes down at x 150, moves to 120, then to 120 + dx, and lifts there. Steps
        // are 400 ms apart, so the last move has no speed left to fling. The 3 s idle lets
        // scrolling settle.
        float[] xs = {150, 120, 120 + dx, 120 + dx};
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(0, i * 400, actions[i], xs[i], 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void packStripSnapsFromItsStartOnceTurnedAfterAScroll() throws Exception {
        for (int i = 0; i < 5; i++) {
            File images = new File(PACKS + "p" + i + "/obj/images");
            images.mkdirs();
            java.nio.file.Files.copy(new File(LEAF).toPath(), new File(images, i + ".png").toPath());
        }
        start();
        open();
        RecyclerView strip = list(R.id.packs_recycler_view);
        swipe(strip, -60);
        assertTrue(strip.computeHorizontalScrollOffset() > 0);
        RuntimeEnvironment.setQualifiers("land");
        overlay.dispatchConfigurationChanged(app.getResources().getConfiguration());
        idle();
        swipe(strip, -30);
        // The strip was scrolled before the turn to landscape. After the turn, a further 30 px
        // drag leaves its offset at 0, back at its start.
        assertEquals(0, strip.computeHorizontalScrollOffset());
    }

    /** Opens the keyboard and taps the sticker in the pack at the given strip position. */
    void choose(int pack, String path) {
        open();
        pack(pack).performClick();
        idle();
        // The old scaled copy is deleted first, so the wait below sees a fresh one. GIFs are not
        // scaled, so they skip the wait.
        scaledCopy(path).delete();
        sticker(path).performClick();
        idle();
        if (!path.endsWith(".gif")) waitForScaledCopy(path, slider());
    }

    SeekBar slider() {
        return (SeekBar) view(R.id.seekBar);
    }

    View appIcon(String packageName) {
        return item(R.id.app_icons_recycler_view, packageName);
    }

    /** The image a share intent carries. */
    Bitmap sent(Intent intent) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void sliderStartsAtTheSettingResizesAndSavesOnRelease() throws Exception {
        // An empty snap-on.json already exists when the service starts. The slider must still
        // start at the stored setting of 40.
        app.openFileOutput("snap-on.json", 0).close(); // a sizes file left empty by a cut-short save
        AppSettings.setStickerSize(app, 40);
        start();
        choose(0, LEAF);
        assertEquals(40, slider().getProgress());
        // The label names the pack the chosen free image belongs to.
        assertEquals("Get more in Leaves", ((TextView) view(R.id.label_get_more)).getText().toString());
        View preview = view(R.id.share_sticker_image_view);
        int fullWidth = preview.getWidth();
        assertTrue(fullWidth > 0);

        scaledCopy(LEAF).delete();
        drag(slider(), false);
        assertEquals(0, slider().getProgress());
        // Dragging to progress 0 sets the preview to 30 % of its full width, truncated to an int,
        // and the new scaled copy is 64 px wide.
        assertEquals((int) (fullWidth * 0.3f), preview.getLayoutParams().width);
        waitForScaledCopy(LEAF, slider());
        assertEquals(64, BitmapFactory.decodeFile(scaledCopy(LEAF).getPath()).getWidth());

        view(R.id.button_cancel).performClick();
        assertEquals(View.GONE, view(R.id.send_sticker_view).getVisibility());
        choose(0, LEAF);
        // The next choose starts at 0, so releasing the slider saved the size.
        assertEquals(0, slider().getProgress());
    }

    @Test
    public void quickReleasesAreScaledInTurnAndStoppingEndsTheirThread() {
        // The threads alive before start are noted, so keptPoolThreads can count only the ones the
        // service adds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        choose(0, LEAF);
        drag(slider(), true);
        drag(slider(), false);
        waitForScaledCopy(LEAF, slider());
        // Two releases close together are scaled on a single pool thread. Destroying the service
        // ends that thread. service is set to null so stop() does not destroy it a second time.
        assertEquals(1, keptPoolThreads(before));
        service.destroy();
        service = null;
        idleUntil(() -> keptPoolThreads(before) == 0);
    }

    @Test
    public void gifsHaveNoSliderAndAreSentAsTheyAre() throws Exception {
        start();
        File gif = gif(new File(new File(BOLT).getParent(), "dance.gif"));
        choose(1, BOLT);
        assertEquals(View.VISIBLE, slider().getVisibility());
        // The MakersFixers image shows the slider but no "Get more" label.
        assertEquals(View.GONE, view(R.id.label_get_more).getVisibility());
        view(R.id.button_cancel).performClick();
        choose(1, gif.getPath());
        assertEquals(View.GONE, slider().getVisibility());

        appIcon("com.chat.app").performClick();
        // A GIF has no slider, and the app icon sends the GIF file's own URI rather than a
        // rendered copy.
        assertEquals(uri(gif), nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void appIconSendsARenderedCopyAndRecordsIt() throws Exception {
        start();
        choose(0, LEAF);
        appIcon("com.chat.app").performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.chat.app", share.getPackage());
        // The chat app gets a copy whose corner pixel is white. The sticker is then recorded in
        // history and the send view closes.
        assertEquals(Color.WHITE, sent(share).getPixel(0, 0));
        assertEquals(List.of(LEAF), new HistoryStore(app).getRecentImagePaths());
        assertEquals(View.GONE, view(R.id.send_sticker_view).getVisibility());
    }

    @Test
    public void directShareAppsAndChooserGetTheCopyAsIs() throws Exception {
        start();
        choose(0, SUN);
        appIcon("com.whatsapp").performClick();
        idle();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // WhatsApp gets the copy with its transparent corner (alpha 0). So does the chooser's
        // inner intent, which carries no package.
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
    public void missingFileIsOnlyLogged() {
        start();
        choose(0, LEAF);
        // LEAF is deleted after choosing it. Sharing then starts no activity, records no history
        // and only logs "File does not exist!" under the SendStickerView tag.
        new File(LEAF).delete();
        view(R.id.share_icon).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("SendStickerView").stream().anyMatch(l -> l.msg.equals("File does not exist!")));
        assertTrue(new HistoryStore(app).getRecentImagePaths().isEmpty());
    }
}
