/*
 * Editor screen. onCreate decodes the photo from the intent's uri, turns it upright and shows it;
 * the keyboard then supplies a sticker, and the save button composes and saves the result. The
 * sticker chosen last is kept in a field and drawn only onto a copy of the photo at save time, so
 * the displayed photo is never changed. Saving runs in SaveBitmapTask, whose callback either opens
 * the send dialog with the saved path or shows the error message.
 */
package com.zenretia.snapon.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.BaseActivity;
import com.zenretia.snapon.ui.views.KeyboardView;

import java.io.IOException;
import java.io.InputStream;

import app.callback.ConfigCallback;
import app.error.ConfigError;
import app.image.task.SaveBitmapTask;
import app.util.AppSettings;
import app.util.BitmapUtils;
import app.util.FilePathResolver;
import app.util.Logger;

/**
 * Puts a sticker from the keyboard on the photo given as the intent's data, saves the result (to
 * the gallery when the save setting is on) and offers it for sharing.
 */
public class EditorActivity extends BaseActivity implements KeyboardView.KeyboardCallback {
    private Bitmap photo;
    private Bitmap sticker;
    private ImageView stickerView;
    private KeyboardView keyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        Uri uri = getIntent().getData();
        // try-with-resources closes the stream even when decoding fails.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Decoded with 1024 by 1024 passed as the target size, then rotated by the orientation
            // read below.
            photo = BitmapUtils.rotateBitmap(BitmapUtils.decodeSampledBitmap(in, 1024, 1024), getOrientation(uri));
        } catch (IOException e) {
            Logger.logError(EditorActivity.class, "Cannot read photo " + uri + ": " + e.getMessage());
            finish();
            // Returns so that no view is wired on a closing activity.
            return;
        }
        ((ImageView) findViewById(R.id.editor_photo)).setImageBitmap(photo);
        stickerView = findViewById(R.id.editor_sticker);
        keyboardView = findViewById(R.id.keyboard_view);
        keyboardView.setKeyboardCallback(this);
        // Hidden until the stickers button asks for it.
        keyboardView.setVisibility(View.GONE);
        findViewById(R.id.button_stickers).setOnClickListener(v -> keyboardView.showKeyboard());
        findViewById(R.id.button_save).setOnClickListener(v -> save());
    }

    /**
     * The app's own camera photo (a uri of its FileProvider) keeps its turn only in the EXIF; a
     * gallery photo has it in the MediaStore.
     */
    private int getOrientation(Uri uri) throws IOException {
        // Before Android N, or for a uri from another authority, the orientation comes from the
        // shared resolver; only the app's own uris on N and later are read through a file
        // descriptor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !"com.zenretia.snapon.fileprovider".equals(uri.getAuthority())) {
            return FilePathResolver.getOrientation(this, uri);
        }
        // Opened read-only and closed by try-with-resources once the orientation has been read.
        try (ParcelFileDescriptor file = getContentResolver().openFileDescriptor(uri, "r")) {
            return FilePathResolver.getOrientationFromDescriptor(file.getFileDescriptor());
        }
    }

    /**
     * Draws the sticker in the middle of the photo, a third of its width wide.
     */
    private void save() {
        // A mutable ARGB copy, so the canvas can draw on it while the shown photo stays as it was.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        // With no sticker chosen, the photo is saved as it is.
        if (sticker != null) {
            int width = result.getWidth() / 3;
            // Keeps the sticker's aspect ratio. A 1200-wide photo gives a width of 400, and a 300
            // by 150 sticker then gets a height of 400 * 150 / 300 = 200, with integer division
            // truncating.
            int height = width * sticker.getHeight() / sticker.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(sticker, width, height, true);
            // Centred: on a 1200 by 900 photo that sticker is drawn at x (1200 - 400) / 2 = 400
            // and y (900 - 200) / 2 = 350.
            new Canvas(result).drawBitmap(scaled, (result.getWidth() - width) / 2f, (result.getHeight() - height) / 2f, null);
        }
        // The setting decides whether the image also goes to the gallery.
        new SaveBitmapTask(result, AppSettings.isSaveEnabled(this), new ConfigCallback<String>() {
            @Override
            public void onSuccess(String path) {
                showSendImageDialog(path, false, true);
            }

            @Override
            public void onError(ConfigError error) {
                showMessage(error.getMessage());
            }
        }).execute();
    }

    @Override
    public void onStickerSelected(String path) {
        // Decoded at full size; if the file cannot be decoded this is null, and save then keeps
        // the plain photo.
        sticker = BitmapFactory.decodeFile(path);
        stickerView.setImageBitmap(sticker);
    }

    /**
     * The editor needs no action when the keyboard opens or closes.
     */
    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }
}
