/*
 * Robolectric tests of the settings screen and the launcher entry that leads to it. open builds a
 * new activity on each call, so a reopened screen shows only what AppSettings stored. started pops
 * the next started activity, giving null when none started. The tests grant or deny CAMERA and
 * READ_MEDIA_IMAGES and feed permission results by their request codes (201, 202, 204). They check
 * the service intents, the stored flags and the analytics log that AppTest reads.
 */
package com.zenretia.snapon.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.main.service.EmojiService;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.ui.activities.SettingsActivity;
import com.zenretia.snapon.ui.activities.TakePhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.util.AppSettings;

/** The settings screen. */
public class SettingsActivityTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so this field always holds the current test's
     * application.
     */
    final Application app = RuntimeEnvironment.getApplication();

    SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    CheckBox serviceBox(SettingsActivity settings) {
        return settings.findViewById(R.id.service_checkbox);
    }

    /**
     * Null when nothing started, so assertNull means the click opened no screen.
     */
    static String started(SettingsActivity settings) {
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherListsTheSettingsScreenBesideTheStoreAndItOpens() {
        // setPackage limits the query to this app's launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(SettingsActivity.class.getName())) {
                assertEquals("Snapon settings", entry.loadLabel(app.getPackageManager()).toString());
                // The copy keeps ACTION_MAIN and the launcher category, so the screen opens as it
                // would from the launcher.
                launch = new Intent(main).setClassName(app, entry.activityInfo.name);
            }
        }
        // Null here means no launcher entry pointed at SettingsActivity.
        assertNotNull(launch);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertTrue(serviceBox(settings).isShown());
    }

    @Test
    public void serviceBoxStartsAndStopsTheService() {
        // Granted up front, so the click starts the service instead of asking for the camera, as
        // the next test does.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SettingsActivity settings = open();
        assertFalse(serviceBox(settings).isChecked());
        serviceBox(settings).performClick();
        // The intent is only recorded. The service does not run until buildService(...).create()
        // below, so running is still false at this point.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EmojiService.class.getName(), start.getComponent().getClassName());
        assertTrue(AppSettings.isServiceEnabled(app));
        assertFalse(Snapon.isEmojiServiceRunning(app));
        ServiceController<EmojiService> service = Robolectric.buildService(EmojiService.class, start).create();
        assertTrue(Snapon.isEmojiServiceRunning(app));

        // A new screen reads the stored flag, so the box comes up checked.
        settings = open();
        assertTrue(serviceBox(settings).isChecked());
        serviceBox(settings).performClick();
        // Unchecking stops the service and clears the flag. The service counts as running until
        // destroy.
        assertEquals(EmojiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSettings.isServiceEnabled(app));
        service.destroy();
        assertFalse(Snapon.isEmojiServiceRunning(app));
    }

    @Test
    public void serviceBoxAsksForCameraAndAGrantRestores() {
        // The service is enabled but CAMERA is not granted, and the box still shows unchecked.
        AppSettings.setServiceEnabled(app, true);
        AppSettings.setSaveEnabled(app, true);
        ServiceController<EmojiService> service = Robolectric.buildService(EmojiService.class).create();
        SettingsActivity settings = open();
        assertFalse(serviceBox(settings).isChecked());
        serviceBox(settings).performClick();
        assertFalse(serviceBox(settings).isChecked());
        // 204 is the code the results below must carry to reach this handler.
        assertEquals(204, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(AppSettings.isServiceEnabled(app));

        CheckBox saveBox = settings.findViewById(R.id.save_checkbox);
        // Unchecked by hand, so the grant must check it again from the stored save setting.
        saveBox.setChecked(false);
        String[] camera = {Manifest.permission.CAMERA};
        settings.onRequestPermissionsResult(204, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(serviceBox(settings).isChecked() || saveBox.isChecked());
        // The app's permission state is set too, so any check the screen makes agrees with the
        // granted result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.onRequestPermissionsResult(204, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(serviceBox(settings).isChecked() && saveBox.isChecked());
        // Ends the service created above before AppTest resets the app.
        service.destroy();
    }

    @Test
    public void saveBoxAndSizeFieldStoreTheirValues() {
        SettingsActivity settings = open();
        CheckBox saveBox = settings.findViewById(R.id.save_checkbox);
        saveBox.performClick();
        assertTrue(AppSettings.isSaveEnabled(app));
        saveBox.performClick();
        assertFalse(AppSettings.isSaveEnabled(app));

        // Each edit below is checked against the stored size straight away, so the field must
        // store on every change.
        Editable size = ((EditText) settings.findViewById(R.id.sticker_size_value)).getText();
        assertEquals("50", size.toString());
        // An empty field stores nothing; the last value, 50, stays.
        size.clear();
        assertEquals(50, AppSettings.getStickerSize(app));
        size.append("7");
        assertEquals(7, AppSettings.getStickerSize(app));
        size.append("0");
        size.append("0");
        // From 7, two appended zeros and a leading minus leave the text 70 and the stored value
        // 70, so neither 700 nor a negative value is kept.
        size.insert(0, "-");
        assertEquals("70", size.toString());
        assertEquals(70, AppSettings.getStickerSize(app));
        size.clear();
        // Clearing again keeps 70, as it kept 50 before.
        assertEquals(70, AppSettings.getStickerSize(app));
    }

    @Test
    public void versionAndPhotoButtonWithItsPermissions() {
        SettingsActivity settings = open();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.settings_version_app)).getText().toString());
        // Without READ_MEDIA_IMAGES the click opens nothing.
        settings.findViewById(R.id.button_photo_ext).performClick();
        assertNull(started(settings));

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        settings.findViewById(R.id.button_photo_ext).performClick();
        assertEquals(TakePhotoActivity.class.getName(), started(settings));
        // The analytics event is logged off the main thread, so the test polls the log until it
        // appears.
        idleUntil(() -> events().stream().anyMatch(e -> e.startsWith("photoExtensionOpened category=appUsage extensionType=photoApp")));

        String[] media = {Manifest.permission.READ_MEDIA_IMAGES};
        // READ_MEDIA_IMAGES is already granted from above. For both codes a denial opens nothing
        // and a grant opens TakePhotoActivity.
        for (int code : new int[] {201, 202}) {
            settings.onRequestPermissionsResult(code, media, new int[] {PackageManager.PERMISSION_DENIED});
            assertNull(started(settings));
            settings.onRequestPermissionsResult(code, media, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(TakePhotoActivity.class.getName(), started(settings));
        }
    }
}
