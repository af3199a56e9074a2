/*
 * Drives EditorActivity on a generated photo, together with the share DialogFragment tagged
 * "SendImageDialogFragment". That dialog comes up either when the save button is clicked or when
 * showSendImageDialog is called directly. openEditor writes a blue 90 x 90 PNG into the cache and
 * opens the editor on its URI. save() and show() both wait for the fragment through dialog(), and
 * view() finds controls inside it. Native graphics mode makes bitmaps hold real pixels, so the
 * tests can check colours, sizes, EXIF turning, the slider's scale and the files written.
 */
package com.zenretia.snapon.ui.activities.abs;

import static com.zenretia.snapon.testing.Stickers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.testing.MediaProvider;
import com.zenretia.snapon.ui.activities.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.store.HistoryStore;
import app.util.AppSettings;

/** The editor, and the share dialog it opens (BaseActivity.showSendImageDialog). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAndShareDialogTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Opens the editor on a blue 90 x 90 photo, given as the photo screen gives it. */
    EditorActivity openEditor() throws Exception {
        // A 90 x 90 photo has its centre at (45, 45), where the sticker goes, and (2, 2) is a
        // corner it does not reach.
        Bitmap photo = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, EditorActivity.class).setData(uri(file));
        return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    }

    static DialogFragment dialog(EditorActivity editor) {
        // The fragment is added later than the click or call, so the helper waits until the
        // manager finds it by tag.
        idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment") != null);
        return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SendImageDialogFragment");
    }

    /** Saves the edited photo and returns the share dialog shown for it. */
    static DialogFragment save(EditorActivity editor) {
        editor.findViewById(R.id.button_save).performClick();
        return dialog(editor);
    }

    static DialogFragment show(EditorActivity editor, String path, boolean saveToFavs, boolean sendAnalytics) {
        editor.showSendImageDialog(path, saveToFavs, sendAnalytics);
        return dialog(editor);
    }

    /**
     * The controls live in the fragment's Dialog window, not in the activity's layout.
     */
    static View view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void stickerIsPutOnThePhotoAndSavedPrivately() throws Exception {
        EditorActivity editor = openEditor();
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.editor_photo)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(45, 45));

        editor.findViewById(R.id.button_stickers).performClick();
        // Waits for the sticker grid to fill, which happens after the click.
        idleUntil(() -> ((RecyclerView) editor.findViewById(R.id.images_recycler_view)).getChildCount() > 0);
        View keyboard = editor.findViewById(R.id.keyboard_view);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        ((RecyclerView) editor.findViewById(R.id.images_recycler_view)).getChildAt(0).performClick();
        // Picking a sticker must close the sticker keyboard view.
        idleUntil(() -> keyboard.getVisibility() == View.GONE);
        assertNotNull(((ImageView) editor.findViewById(R.id.editor_sticker)).getDrawable());

        String path = save(editor).getArguments().getString("imagePath");
        // getDir with mode 0 is the app's private directory, so a path under it means the photo
        // was not put into the gallery.
        assertTrue(path, path.startsWith(editor.getDir("imageDir", 0).getPath()));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The corner stays blue while the centre changes, so the sticker was drawn over the middle
        // of the saved photo.
        assertEquals(Color.BLUE, saved.getPixel(2, 2));
        assertNotEquals(Color.BLUE, saved.getPixel(45, 45));
    }

    @Test
    public void stickersOnAFirstStartWhileNoBackgroundTaskHasEnded() throws Exception {
        // With a do-nothing executor no AsyncTask ever runs, yet the packs list must still hold 2
        // entries.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        EditorActivity editor = openEditor();
        editor.findViewById(R.id.button_stickers).performClick();
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.packs_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cameraPhotoIsShownAndSavedTurnedAsItsExifSays() throws Exception {
        File jpeg = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_1.jpg");
        Intent intent = new Intent(app, EditorActivity.class).setData(uri(MediaProvider.jpeg(jpeg, 320, 240, ExifInterface.ORIENTATION_ROTATE_90)));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.editor_photo)).getDrawable()).getBitmap();
        Bitmap saved = BitmapFactory.decodeFile(save(editor).getArguments().getString("imagePath"));
        // The shown bitmap and the saved one must both come out 240 wide and 320 tall, the 320 x
        // 240 passed above swapped as a quarter turn gives.
        for (Bitmap photo : new Bitmap[] {shown, saved}) assertEquals(List.of(240, 320), List.of(photo.getWidth(), photo.getHeight()));
    }

    @Test
    public void saveSettingSavesToTheGallery() throws Exception {
        // With saving enabled, the file goes outside the private directory and gets a MediaStore
        // row.
        AppSettings.setSaveEnabled(app, true);
        EditorActivity editor = openEditor();
        String path = save(editor).getArguments().getString("imagePath");
        assertFalse(path.startsWith(editor.getDir("imageDir", 0).getPath()));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(path).getPixel(2, 2));
        try (Cursor gallery = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // moveToFirst fails on an empty cursor, so this also proves a row was inserted.
            assertTrue(gallery.moveToFirst());
            assertEquals(path, gallery.getString(gallery.getColumnIndex(MediaStore.Images.Media.DATA)));
        }
    }

    @Test
    public void sharesThroughChooserOrAppAndTracks() throws Exception {
        addShareTarget("com.chat.app");
        // The stored sticker size becomes the slider's starting progress, 40 here.
        AppSettings.setStickerSize(app, 40);
        EditorActivity editor = openEditor();
        DialogFragment dialog = save(editor);
        String path = dialog.getArguments().getString("imagePath");
        assertNotNull(((ImageView) view(dialog, R.id.share_sticker_image_view)).getDrawable());
        assertEquals(40, ((SeekBar) view(dialog, R.id.seekBar)).getProgress());
        waitForScaledCopy(path, (SeekBar) view(dialog, R.id.seekBar));

        view(dialog, R.id.share_icon).performClick();
        // The event is stickerUsage with an empty category and extensionType photoApp, labelled
        // with the file name. The trailing space stops a longer name from matching.
        String label = "stickerUsage category= extensionType=photoApp label=" + new File(path).getName() + " ";
        idleUntil(() -> events().stream().anyMatch(e -> e.startsWith(label)));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's inner intent names no package, so the user may pick any app.
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertFalse(dialog.isAdded());
        // Sharing this saved photo leaves recents empty, unlike the GIF below, which is added.
        assertTrue(new HistoryStore(app).getRecentImagePaths().isEmpty());

        dialog = save(editor);
        waitForScaledCopy(dialog.getArguments().getString("imagePath"), (SeekBar) view(dialog, R.id.seekBar));
        ((RecyclerView) view(dialog, R.id.app_icons_recycler_view)).getChildAt(0).performClick();
        // A tap on the first app icon targets that package directly, with no chooser.
        assertEquals("com.chat.app", nextStarted().getPackage());
        idleUntil(() -> events().stream().anyMatch(e -> e.contains(" targetAppBundleID=com.chat.app ")));
    }

    @Test
    public void sliderMapsToAThirdToAllAndSavesOnRelease() throws Exception {
        EditorActivity editor = openEditor();
        String leaf = app.getFilesDir() + "/Images/imagePacks/free/FreeImages/images/free_leaf.png";
        DialogFragment dialog = show(editor, leaf, true, false);
        SeekBar slider = (SeekBar) view(dialog, R.id.seekBar);
        waitForScaledCopy(leaf, slider);
        View preview = view(dialog, R.id.share_sticker_image_view);
        // The preview width at the start serves as the full size for both ends of the slider.
        int full = preview.getWidth();
        // end runs 1 then 0. Dragging to the top must give the full width, and dragging to the
        // bottom 0.3 of it truncated, for example (int) (100 * 0.3f) = 30.
        for (int end = 1; end >= 0; end--) {
            // Deleting the copy first means the wait below sees a file written by this release.
            scaledCopy(leaf).delete();
            drag(slider, end == 1);
            assertEquals((int) (full * (end == 1 ? 1 : 0.3f)), preview.getLayoutParams().width);
            waitForScaledCopy(leaf, slider);
        }

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !dialog.isAdded());
        // A reopened dialog starts at 0, the last released position, so the value is kept on
        // release.
        assertEquals(0, ((SeekBar) view(show(editor, leaf, true, false), R.id.seekBar)).getProgress());
    }

    @Test
    public void quickReleasesAreScaledInTurnAndClosingEndsTheirThread() throws Exception {
        EditorActivity editor = openEditor();
        // A snapshot of the threads before the dialog opens, to tell its worker apart from threads
        // that already existed.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String leaf = app.getFilesDir() + "/Images/imagePacks/free/FreeImages/images/free_leaf.png";
        DialogFragment dialog = show(editor, leaf, true, false);
        SeekBar slider = (SeekBar) view(dialog, R.id.seekBar);
        // Two releases back to back must share one worker, which must be gone once the dialog
        // closes.
        drag(slider, true);
        drag(slider, false);
        waitForScaledCopy(leaf, slider);
        assertEquals(1, keptPoolThreads(before));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> keptPoolThreads(before) == 0);
    }

    @Test
    public void gifFlagsAndMissingFile() throws Exception {
        EditorActivity editor = openEditor();
        File gif = gif(new File(app.getFilesDir(), "dance.gif"));
        DialogFragment dialog = show(editor, gif.getPath(), true, false);
        // GIFs are not scaled, so the slider is hidden.
        assertEquals(View.GONE, view(dialog, R.id.seekBar).getVisibility());
        view(dialog, R.id.share_icon).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the GIF's own URI, not a scaled copy.
        assertEquals(uri(gif), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of(gif.getPath()), new HistoryStore(app).getRecentImagePaths());
        // This dialog was shown with analytics off, so no stickerUsage event is logged.
        assertTrue(events().stream().noneMatch(e -> e.startsWith("stickerUsage")));

        idleUntil(() -> !dialog.isAdded());
        File missing = new File(app.getFilesDir(), "gone.png");
        // This time analytics is on, on a path whose file is deleted right after.
        DialogFragment second = show(editor, missing.getPath(), true, true);
        missing.delete(); // Robolectric's native BitmapFactory.decodeFile creates the file it cannot find
        view(second, R.id.share_icon).performClick();
        idleUntil(() -> true);
        // Sharing a missing file must start nothing, keep the dialog open and leave recents as
        // they were.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(second.isAdded());
        assertEquals(List.of(gif.getPath()), new HistoryStore(app).getRecentImagePaths());
    }
}
