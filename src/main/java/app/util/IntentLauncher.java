/*
 * Starts the app's screens, outside pages and sticker shares from an Activity or Context, logging
 * some of them to analytics first. Screen openers build an explicit intent for one activity, while
 * URL openers hand a view intent to whichever app handles it. Sharing goes through
 * launchShareIntent, which records usage only when asked and then calls shareImage. shareImage
 * exposes the sticker through the app's FileProvider and either targets one package or wraps the
 * send in the chooser.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zenretia.snapon.model.ImageFile;
import com.zenretia.snapon.ui.activities.EditorActivity;
import com.zenretia.snapon.ui.activities.SettingsActivity;
import com.zenretia.snapon.ui.activities.StoreActivity;
import com.zenretia.snapon.ui.activities.TakePhotoActivity;
import com.zenretia.snapon.ui.activities.TutorialActivity;

/**
 * Every screen, page and share the app opens.
 */
public class IntentLauncher {
    private static final String WEBSITE = "https://www.vendor.example/";

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void openTutorial(Activity activity) {
        activity.startActivity(new Intent(activity, TutorialActivity.class));
    }

    /**
     * The store, the app's home screen.
     */
    public static void goToHome(Activity activity) {
        AnalyticsTracker.trackStoreView(activity);
        activity.startActivity(new Intent(activity, StoreActivity.class));
    }

    /**
     * The photo screen, from which a photo goes to the editor.
     */
    public static void openTakePhoto(Activity activity) {
        AnalyticsTracker.trackPhotoExtensionOpened(activity);
        activity.startActivity(new Intent(activity, TakePhotoActivity.class));
    }

    public static void openEditor(Activity activity, Uri photo) {
        // The photo travels as the intent's data, which EditorActivity reads back with
        // getIntent().getData().
        activity.startActivity(new Intent(activity, EditorActivity.class).setData(photo));
    }

    public static Intent createGalleryIntent() {
        // The intent is only built here, not started; the caller decides how to launch it.
        return new Intent(Intent.ACTION_PICK).setType("image/*");
    }

    public static void openUrl(Context context, String url) {
        // Throws ActivityNotFoundException when no installed app handles the URL; openAppStore
        // relies on that to fall back.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openWebsite(Context context) {
        openUrl(context, WEBSITE);
    }

    /**
     * The app's page in the store app, or on the web where no store app is installed.
     */
    public static void openAppStore(Context context) {
        try {
            // The market scheme is handled only by a store app; without one the start throws, and
            // the catch retries with the web address.
            openUrl(context, "market://details?id=" + context.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Sends the sticker to the given app, or through the chooser when no app is given.
     */
    public static void shareImage(Context context, ImageFile imageFile, String packageName) {
        // The authority must match the provider declared for the app, and the file must sit in a
        // directory that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.zenretia.snapon.fileprovider", imageFile.getFile());
        // The read grant lets the receiving app open the content uri without needing storage
        // permission of its own.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null or empty package goes to the chooser; otherwise the send is pinned to that
        // package, and the start throws ActivityNotFoundException if that package cannot take it.
        Intent intent = TextUtils.isEmpty(packageName) ? Intent.createChooser(send, null) : send.setPackage(packageName);
        // NEW_TASK is required because the context may not be an Activity, for example when called
        // from a service.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void launchShareIntent(Activity activity, ImageFile imageFile, String packageName, boolean sendAnalytics) {
        if (sendAnalytics) {
            // This is the same empty-package test shareImage uses, so chooser shares and targeted
            // shares are counted under different events.
            if (TextUtils.isEmpty(packageName)) {
                AnalyticsTracker.trackStickerUsage(activity, imageFile);
            } else {
                AnalyticsTracker.trackStickerUsageForApp(activity, imageFile, packageName);
            }
        }
        shareImage(activity, imageFile, packageName);
    }
}
