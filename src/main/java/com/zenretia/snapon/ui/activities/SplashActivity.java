/*
 * Holds the splash screen until two separate loads have ended: a remote config fetch, started 2000
 * ms after creation, and the store content load reported through the base class callbacks. Each
 * completion sets its flag and calls proceedIfReady. That method acts only when both flags are set
 * and the activity is not finishing; it then either shows an update dialog or goes home and
 * finishes. onResume also calls proceedIfReady, so a ready state reached while paused is acted on
 * when the screen returns.
 */
package com.zenretia.snapon.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.AppSettings;
import app.util.IntentLauncher;
import app.util.UpdateChecker;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.BaseStoreActivity;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;

import app.callback.ConfigCallback;

import app.image.task.FetchConfigTask;
import config.ConfigLogger;

import app.error.ConfigError;

public class SplashActivity extends BaseStoreActivity {

    /**
     * Each flag is set once and never cleared; proceedIfReady needs both of them.
     */
    private boolean storeLoadEnded = false;
    private boolean configLoaded = false;
    /**
     * Null until a fetch succeeds. After a failed fetch it is still null when proceedIfReady runs.
     */
    private ParseConfig config;
    private View progressView;

    private void loadConfig() {
        FetchConfigTask fetcher = new FetchConfigTask(new ConfigCallback<ParseConfig>() {
            @Override
            public void onSuccess(ParseConfig config) {
                SplashActivity.this.config = config;
                onConfigLoaded();
            }

            @Override
            public void onError(ConfigError error) {
                new ConfigLogger().log();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing()) {
                            onConfigLoaded();
                        }
                    }
                }, 15000);

            }
        });

        fetcher.execute();
    }

    private void onConfigLoaded() {
        configLoaded = true;
        proceedIfReady();
    }

    private void onStoreLoadEnded() {
        storeLoadEnded = true;
        proceedIfReady();
    }

    private void proceedIfReady() {
        if (!isFinishing()) {
            if (storeLoadEnded && configLoaded) {
                // Here config may be null after a failed fetch; the update check decides between
                // the update dialog and going straight home.
                if (UpdateChecker.isUpdateRequired(this.getApplicationContext(), config)) {
                    showUpdateDialogWithListener(config, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button finishes the splash; the website button
                            // leaves it open. Whichever button is pressed, the splash is recorded
                            // as shown.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                //click website
                                IntentLauncher.openWebsite(SplashActivity.this);
                            }
                            else if (which == DialogInterface.BUTTON_POSITIVE) {
                                //click update
                                IntentLauncher.openAppStore(SplashActivity.this);
                                finish();
                            }
                            AppSettings.setSplashShown(SplashActivity.this.getApplicationContext(), true);
                        }
                    });

                }
                else {
                    IntentLauncher.goToHome(SplashActivity.this);
                    finish();
                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 123 sends the user home, whatever resultCode is.
        if (requestCode == 123) {
            IntentLauncher.goToHome(this);
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        setContentView(R.layout.activity_splash);

        progressView = findViewById(R.id.progress);

        //load
        final Handler handler = new Handler();
        // The config fetch and the progress view start after a 2000 ms delay. They are skipped if
        // the activity is already finishing by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    loadConfig();
                    progressView.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(this);
                }
            }
        }, 2000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        proceedIfReady();
    }

    /**
     * A load error and a load failure count as done as well as a loaded store, so a failed store
     * load does not hold the splash.
     */
    @Override
    public void onLoadError(int code) {
        super.onLoadError(code);
        onStoreLoadEnded();
    }

    @Override
    public void onLoadFailed() {
        super.onLoadFailed();
        onStoreLoadEnded();
    }

    @Override
    public void onRefreshData() {
    }

    @Override
    public void onContentLoaded() {
        super.onContentLoaded();

        // Content loaded counts as the store being done only after pending updates are reported
        // and billing is refreshed.
        showDownloadDialog("Updating images packs...");
        if (getPurchaseManager().hasPendingUpdates(this)) {
            showMessage(getString(R.string.message_updates_available));
        }
        billingHelper.refresh();
        onStoreLoadEnded();
    }


}
