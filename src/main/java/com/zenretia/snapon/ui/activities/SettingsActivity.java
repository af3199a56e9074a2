/*
 * Lets the user switch the emoji service and image saving on or off, set the sticker size, and
 * open the photo screen from a toolbar button. Settings are read from AppSettings once in onCreate
 * into the three boolean fields, and each control then writes its change straight back through
 * AppSettings. The service checkbox depends on camera permission: without it the box is unchecked
 * and a request is made. onRequestPermissionsResult later restores both checkboxes from the values
 * cached in onCreate. Other request codes open the photo screen once the needed grants are in
 * place.
 */
package com.zenretia.snapon.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.AppSettings;
import app.util.IntentLauncher;
import app.util.NumericRangeFilter;
import app.util.PermissionUtils;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.snapon.ui.widgets.NumericEditText;

public class SettingsActivity extends AbsActionBarActivity
        implements TextWatcher, View.OnClickListener {

    /**
     * Kept as a field so afterTextChanged can read the current text; the activity itself is the
     * field's TextWatcher.
     */
    private NumericEditText stickerSizeInput;
    /**
     * Snapshots taken in onCreate. They are not refreshed when the checkboxes change, so the
     * permission callback restores the state seen at creation.
     */
    private boolean serviceEnabled;
    private boolean saveEnabled;
    private boolean emojiServiceRunning;


    /**
     * Click handler for the service checkbox. The permission check comes first: with no camera
     * permission the click is undone and nothing is stored. Otherwise the service is started or
     * stopped to match the box, and then the new state is saved.
     */
    public void checkBoxUpdate(View view) {
        CheckBox checkBox = (CheckBox) view;

        if (!PermissionUtils.hasCameraPermission(SettingsActivity.this)) {
            PermissionUtils.requestCameraPermission(SettingsActivity.this);
            checkBox.setChecked(false);
            return;
        }

        if (checkBox.isChecked()) {
            Snapon.startEmojiService(getApplicationContext());

        } else {
            Snapon.stopEmojiService(getApplicationContext());
        }
        AppSettings.setServiceEnabled(getApplicationContext(), checkBox.isChecked());
    }

    /**
     * Click handler for the save checkbox; it stores the box state with no permission check.
     */
    public void checkBoxSaveUpdate(View view) {
        CheckBox checkBox = (CheckBox) view;
        AppSettings.setSaveEnabled(getApplicationContext(), checkBox.isChecked());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Both the stored flag and the live service state are read, because the box is shown
        // checked only when the service is enabled and actually running.
        serviceEnabled = AppSettings.isServiceEnabled(getApplicationContext());
        saveEnabled = AppSettings.isSaveEnabled(getApplicationContext());
        emojiServiceRunning = Snapon.isEmojiServiceRunning(getApplicationContext());
        int stickerSize = AppSettings.getStickerSize(getApplicationContext());

        final CheckBox checkBox = findViewById(R.id.service_checkbox);
        final CheckBox checkBoxSave = findViewById(R.id.save_checkbox);
        Toolbar toolbar = findViewById(R.id.setting_toolbar_actionbar);

        stickerSizeInput = findViewById(R.id.sticker_size_value);
        stickerSizeInput.setText(String.valueOf(stickerSize));
        // Edits are limited by a NumericRangeFilter built with the bounds "0" and "100", passed as
        // strings.
        stickerSizeInput.setFilters(new InputFilter[]{ new NumericRangeFilter("0", "100") });
        // Added after setText, so filling in the stored size does not write it straight back to
        // AppSettings.
        stickerSizeInput.addTextChangedListener(this);
        stickerSizeInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // hide keyboard
                    if (v != null) {
                        // Enter only hides the keyboard. Returning true consumes the key so the
                        // field does not handle it; the size was already saved by the text watcher
                        // as it was typed.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });


        // The photo button sits inside the toolbar and routes to onClick below. The title is
        // hidden so the toolbar shows only its own views.
        if (toolbar != null) {
            ImageView extButton = toolbar.findViewById(R.id.button_photo_ext);
            extButton.setOnClickListener(this);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        Log.d("", "emoji service is running " + emojiServiceRunning);

        if (checkBoxSave != null) {
            checkBoxSave.setChecked(saveEnabled);
        }

        // Without camera permission the service box keeps its layout default, in line with
        // checkBoxUpdate, which unchecks it whenever permission is missing.
        if (checkBox != null && PermissionUtils.hasCameraPermission(SettingsActivity.this)) {
            checkBox.setChecked(serviceEnabled && emojiServiceRunning);
        }

        TextView versionTextView = findViewById(R.id.settings_version_app);
        try {
            // If the package is not found, only the error is logged, and the version text stays as
            // the layout set it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText(getString(R.string.version_text) + " " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SettingsActivity.class.getSimpleName(), e.getMessage());
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case counts the request as granted only if every entry in grantResults is
        // PERMISSION_GRANTED. Because the loop starts from true, an empty array also counts as
        // granted.
        switch (requestCode) {
            case 201:
                boolean granted = true;
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    IntentLauncher.openTakePhoto(this);
                }
                break;

            case 202:
                boolean granted1 = true;
                for (int result : grantResults) {
                    granted1 = granted1 && result == PackageManager.PERMISSION_GRANTED;
                }

                // From Android 13 (TIRAMISU) on, the grant alone opens the photo screen. Below that,
                // media permission must also be held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (granted1) {
                        IntentLauncher.openTakePhoto(this);
                    }
                }
                else {
                    if (granted1 && PermissionUtils.hasMediaPermission(this)) {
                        IntentLauncher.openTakePhoto(this);
                    }
                }
                break;

            case 204:
                boolean cameraGranted = true;
                for (int result : grantResults) {
                    cameraGranted = cameraGranted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (cameraGranted) {
                    // The views are looked up again because onCreate kept them only as locals. The
                    // cached flags, not freshly read settings, decide the checked state.
                    CheckBox checkBox = findViewById(R.id.service_checkbox);
                    CheckBox checkBoxSave = findViewById(R.id.save_checkbox);
                    checkBox.setChecked(serviceEnabled && emojiServiceRunning);
                    checkBoxSave.setChecked(saveEnabled);
                }
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // After the base menu is set up, the settings item is hidden because the user is already
        // on this screen.
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens the photo screen only when the permissions already held allow it. Unlike
        // checkBoxUpdate, no request is made here, so without them the click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionUtils.hasStoragePermission(SettingsActivity.this)) {
                IntentLauncher.openTakePhoto(SettingsActivity.this);
            }
        }
        else {
            if (PermissionUtils.hasStoragePermission(SettingsActivity.this) && (PermissionUtils.hasMediaPermission(SettingsActivity.this))) {
                IntentLauncher.openTakePhoto(SettingsActivity.this);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text, as from a cleared field, skips the save, so the last stored size stays in
        // effect until a number is typed. The value is parsed from the field, which holds the same
        // text as s.
        if (s.toString().length() > 0){
            AppSettings.setStickerSize(getApplicationContext(), Integer.valueOf(stickerSizeInput.getText().toString()));
        }
    }

}
