/*
 * Common base for the app's activities. It provides helpers that attach fragments to a container,
 * each tagged with the fragment's simple class name, and a loading dialog created in onCreate for
 * subclasses to show. It also shows dialogs for updates, for sharing an image and for toast
 * messages. Each time the activity restarts, checkForUpdates fetches the remote Parse config and
 * shows the update prompt if UpdateChecker approves. onResume and onPause keep the application's
 * inForeground flag current.
 */
package com.zenretia.snapon.ui.activities.abs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.BaseFragment;
import app.image.task.FetchConfigTask;
import app.share.ShareStickerDialogFragment;
import app.util.AppSettings;
import app.util.DialogUtils;
import app.util.IntentLauncher;
import app.util.UpdateChecker;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.parse.ParseConfig;

import dialog.LoadingDialog;

import app.callback.ConfigCallback;

import app.error.ConfigError;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Created in onCreate, so it is null until super.onCreate has run; subclasses show it and
     * close it through dismissDialog.
     */
    protected Dialog loadingDialog;

    public void replaceFragment(BaseFragment fragment, int container)
    {
        FragmentTransaction transaction = getFragmentTransaction();
        // The tag is the simple class name, so two fragments of the same class share a tag.
        transaction.replace(container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    public void addFragmentWithAnimation(BaseFragment fragment, int container)
    {
        FragmentTransaction transaction = getFragmentTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit; commitAllowingStateLoss
        // lets the commit go ahead even after state is saved, but the change can be lost if the
        // activity is later restored.
        transaction.setCustomAnimations(R.anim.slide_right_to_left_in, R.anim.slide_right_to_left_out, R.anim.stay, R.anim.slide_left_to_right_out).
                add(container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public void replaceFragmentWithAnimation(BaseFragment fragment, int container)
    {
        FragmentTransaction transaction = getFragmentTransaction();
        // Adds rather than replaces, so the fragment beneath stays in place; the step is pushed on
        // the back stack under the class name, so back removes it with the pop-exit animation.
        // Plain commit throws if state is already saved.
        transaction.setCustomAnimations(R.anim.slide_right_to_left_in, R.anim.slide_right_to_left_out, R.anim.stay, R.anim.slide_left_to_right_out).
                add(container, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public void addFragment(BaseFragment fragment, int container)
    {
        FragmentTransaction transaction = getFragmentTransaction();
        transaction.add(container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public FragmentTransaction getFragmentTransaction()
    {
        return getSupportFragmentManager().beginTransaction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
    }


    protected void dismissDialog(Dialog dialog)
    {
        // All dismissals go through DialogUtils.
        DialogUtils.dismissDialog(dialog);
    }


    protected void showUpdateDialog(final ParseConfig config)
    {
        // The text comes from the config key androidUpdateMessage; the later and download labels
        // are passed to DialogUtils in that order.
        DialogUtils.showConfirmDialog(this, config.getString("androidUpdateMessage"), R.string.button_later, R.string.button_download, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the negative button opens the store, while the prompt is marked as shown
                // whichever button is pressed.
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    IntentLauncher.openAppStore(BaseActivity.this);
                }

                AppSettings.setUpdatePromptShown(BaseActivity.this.getApplicationContext(), true);
            }
        });
    }

    /**
     * Unlike showUpdateDialog, button handling is left to the caller and the shown flag is not set
     * here.
     */
    protected void showUpdateDialogWithListener(final ParseConfig config, DialogInterface.OnClickListener onClickListener)
    {
        DialogUtils.showConfirmDialog(this, config.getString("androidUpdateMessage"), R.string.button_later, R.string.button_download, onClickListener);
    }

    protected void showSendImageDialog(String imagePath, boolean saveToFav, boolean sendAnalytics)
    {
        // Arguments go in a Bundle so the fragment can read them again after it is recreated.
        ShareStickerDialogFragment shareStickerDialogFragment = new ShareStickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", imagePath);
        bundle.putBoolean("save_to_favs", saveToFav);
        bundle.putBoolean("send_analytics", sendAnalytics);
        shareStickerDialogFragment.setArguments(bundle);
        shareStickerDialogFragment.show(getSupportFragmentManager(), "SendImageDialogFragment");
    }

    protected void showMessage(String message)
    {
        DialogUtils.showToast(this, message);
    }

    protected void checkForUpdates()
    {
        FetchConfigTask fetchConfigTask = new FetchConfigTask(new ConfigCallback<ParseConfig>()
        {
            // Config fetch failures are ignored, and no prompt is shown.
            @Override
            public void onError(ConfigError e)
            {

            }

            @Override
            public void onSuccess(ParseConfig data)
            {
                if (UpdateChecker.shouldShowUpdate(getApplicationContext(), data))
                {
                    showUpdateDialog(data);
                }
            }
        });
        fetchConfigTask.execute();
    }

    @Override
    protected void onRestart()
    {
        // onRestart runs only when the activity comes back from being stopped, so the first launch
        // does not check for updates here.
        super.onRestart();

        checkForUpdates();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Snapon.getInstance().inForeground = true;
    }

    @Override
    protected void onPause()
    {
        Snapon.getInstance().inForeground = false;
        super.onPause();
    }
}
