package com.zenretia.snapon.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.zenretia.snapon.R;
import com.zenretia.snapon.main.service.EmojiService;

import app.store.ImagePackManager;

/**
 * The application: sets up the Parse backend (server, application id and client key come from
 * res/values/parse.xml), the image loader and analytics, copies the bundled sticker packs before any
 * keyboard is built, and starts or stops the sticker keyboard service.
 */
public class Snapon extends Application {
    private static Snapon instance;

    /** Whether one of the app's screens is in front. */
    public boolean inForeground;

    private FirebaseAnalytics analytics;

    public static Snapon getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .server(getString(R.string.parse_server_url))
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .enableLocalDataStore()
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        analytics = FirebaseAnalytics.getInstance(this);
        new ImagePackManager(this).initialize();
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static void startEmojiService(Context context) {
        context.startService(new Intent(context, EmojiService.class));
    }

    public static void stopEmojiService(Context context) {
        context.stopService(new Intent(context, EmojiService.class));
    }

    public static boolean isEmojiServiceRunning(Context context) {
        return EmojiService.isRunning();
    }
}
