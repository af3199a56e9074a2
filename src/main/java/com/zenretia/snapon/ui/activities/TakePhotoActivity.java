/*
 * Lets the user pick a photo from the camera or the gallery and hands it to the editor. Each
 * button shows the loading dialog, sets pickerPending and starts a picker for a result.
 * onActivityResult clears both, works out a URI and opens the editor with it. For the camera, the
 * output file's FileProvider URI is kept in photoUri and saved across recreation, because the
 * result intent may carry no URI.
 */
package com.zenretia.snapon.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.util.FileHelper;
import app.util.IntentLauncher;
import app.util.Logger;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.AbsActionBarActivity;

import java.io.File;
import java.io.IOException;

public class TakePhotoActivity extends AbsActionBarActivity
        implements View.OnClickListener {

    private Uri photoUri;
    /**
     * True while a picker is open; onResume uses it to keep the loading dialog showing on return.
     */
    private boolean pickerPending = false;

    private File createTempPhotoFile(){
        return FileHelper.getTempFile(this, "photo_temp.jpg");
    }

    /**
     * The camera writes to a new image file shared through the app's FileProvider with read and
     * write grants. If the file cannot be created, the pending flag and the dialog are cleared and
     * no camera is started.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = FileHelper.createImageFile(this);
        } catch (IOException ex) {
            Logger.logError(TakePhotoActivity.class, "Error: " + ex.getMessage());
            ex.printStackTrace();
            pickerPending = false;
            dismissDialog(loadingDialog);
        }

        if (photoFile != null) {
            photoUri = FileProvider.getUriForFile(this, "com.zenretia.snapon.fileprovider", photoFile);

            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, 101);
        }
    }

    private void launchGallery() {
        startActivityForResult(IntentLauncher.createGalleryIntent(), 102);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog and the pending flag are cleared for every result, including a cancel, before
        // the non-OK case returns.
        dismissDialog(loadingDialog);
        pickerPending = false;
        if (resultCode != RESULT_OK)
            return;

        // Starts from the saved camera URI; the gallery case replaces it with the returned data
        // URI when there is one.
        Uri uri = photoUri;
        switch (requestCode) {
            case 102: {
                if (data != null) {
                    uri = data.getData();
                }
                break;
            }

            case 101: {
                // When no output URI is known, the camera's small bitmap in the "data" extra is
                // saved to a temp file and used instead.
                if (uri == null) {
                    if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                        if (thumbnail != null){
                            uri = Uri.fromFile(FileHelper.saveBitmap(this, thumbnail, createTempPhotoFile()));
                        }
                    }
                }
                if (uri == null) {
                    Logger.logWarning(TakePhotoActivity.class, "Error retrieving photo");
                    Toast.makeText(this, "Error retrieving photo", Toast.LENGTH_LONG).show();
                }

                break;
            }
        }

        // An OK result is set even when uri is null; the editor opens only when there is a URI.
        Intent resultIntent = new Intent();
        resultIntent.setData(uri);
        setResult(RESULT_OK, resultIntent);

        if (uri != null)
            IntentLauncher.openEditor(this, uri);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.button_photo_camera) {
            loadingDialog.show();
            pickerPending = true;
            launchCamera();
        } else if (v.getId() == R.id.button_photo_gallery) {
            loadingDialog.show();
            pickerPending = true;
            launchGallery();
        } else if (v.getId() == R.id.button_photo_close) {
            onBackPressed();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);
        // Restores the camera URI, so a result that arrives after recreation can still find the
        // photo.
        if (savedInstanceState != null) photoUri = savedInstanceState.getParcelable("photoUri");
        findViewById(R.id.button_photo_camera).setOnClickListener(this);
        findViewById(R.id.button_photo_gallery).setOnClickListener(this);
        findViewById(R.id.button_photo_close).setOnClickListener(this);
        PackageManager manager = getPackageManager();
        // Devices without any camera do not show the camera button.
        if (!manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            findViewById(R.id.button_photo_camera).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pickerPending){
            loadingDialog.show();
        }else {
            dismissDialog(loadingDialog);
        }
    }
}
