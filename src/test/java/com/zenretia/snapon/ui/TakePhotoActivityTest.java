/*
 * Checks the two ways TakePhotoActivity gets a photo. In the camera path, declaring a camera makes
 * the camera button visible, and a click shows a progress dialog and requests an IMAGE_CAPTURE
 * into a FileProvider URI with write permission. In the gallery path, a PICK for any image type is
 * sent, and cancelling it starts nothing. Whichever path supplies the photo,
 * assertEditorOpenedWith requires that the screen return it as RESULT_OK and also start
 * EditorActivity on it. One test also makes file creation fail and recreates the activity between
 * request and result.
 */
package com.zenretia.snapon.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.zenretia.snapon.R;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.ui.activities.EditorActivity;
import com.zenretia.snapon.ui.activities.TakePhotoActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The photo screen. */
public class TakePhotoActivityTest extends AppTest {

    /**
     * Shadow getNextStartedActivity removes the intent it returns from the queue, so this consumes
     * the editor start and a second call would see the next one.
     */
    void assertEditorOpenedWith(ShadowActivity screen, Uri photo) {
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        assertEquals(photo, screen.getResultIntent().getData());
        Intent editor = screen.getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getData());
    }

    @Test
    public void cameraPhotoIsReturnedAndEdited() {
        // Without this feature the camera button is GONE, as the gallery test checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        View camera = activity.findViewById(R.id.button_photo_camera);
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenretia.snapon.fileprovider", output.getAuthority());
        // Bit test on the flags: only the write grant is required, and other flags may be set as
        // well.
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The result is delivered with no data intent, so the editor URI must come from the output
        // URI the activity chose itself, not from the camera's reply.
        screen.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEditorOpenedWith(screen, output);
    }

    @Test
    public void aFailedFileHidesTheSpinnerAndThePhotoOutlivesRecreation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ActivityController<TakePhotoActivity> controller = Robolectric.buildActivity(TakePhotoActivity.class).setup();
        TakePhotoActivity activity = controller.get();
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Replaces the pictures directory with a plain file of the same name, so a photo file
        // cannot be created inside it. delete() succeeds here only because the directory is empty.
        assertTrue(pictures.delete() && pictures.createNewFile());
        activity.findViewById(R.id.button_photo_camera).performClick();
        controller.pause().resume();
        // After the failed attempt and a pause and resume, the spinner must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Removing the plain file clears the path, so the next attempt can make the photo file.
        assertTrue(pictures.delete());
        activity.findViewById(R.id.button_photo_camera).performClick();
        Uri output = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreation builds a new instance, and the result is then given straight to it. The
        // editor still has to get the URI chosen by the old instance, so that URI must be carried
        // across recreation.
        activity = controller.recreate().get();
        activity.onActivityResult(101, Activity.RESULT_OK, null);
        assertEditorOpenedWith(shadowOf(activity), output);
    }

    @Test
    public void galleryPickCancelAndClose() {
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.button_photo_camera).getVisibility());
        activity.findViewById(R.id.button_photo_gallery).performClick();
        Intent pick = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        screen.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves nothing started, not even the editor.
        assertNull(screen.getNextStartedActivity());

        activity.findViewById(R.id.button_photo_gallery).performClick();
        // Any content URI will do. The screen must pass the picked URI on unchanged, both as its
        // result and to the editor.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertEditorOpenedWith(screen, photo);

        activity.findViewById(R.id.button_photo_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
