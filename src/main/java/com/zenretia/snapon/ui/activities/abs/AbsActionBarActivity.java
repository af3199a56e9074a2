/*
 * Adds the main options menu to activities built on BaseActivity and maps each menu item to an
 * action. Settings, the rating dialog and the tutorial are launched directly, three help items
 * open fixed web pages, and Up acts as back. It also keeps the application's inForeground flag in
 * step with the pause and resume lifecycle.
 */
package com.zenretia.snapon.ui.activities.abs;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.util.DialogUtils;
import app.util.IntentLauncher;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;

public class AbsActionBarActivity extends BaseActivity
{

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here; link items open their page in the browser.
        int id = item.getItemId();

        // Stays empty for items handled inline; only the three link cases fill it before falling
        // through to the shared openUrl call below.
        String url = "";
        switch (id)
        {
            case R.id.action_settings:
            {
                IntentLauncher.openSettings(this);
                return true;
            }
            case R.id.action_rate_us:
            {
                DialogUtils.showRatingDialog(this);
                return true;
            }
            case R.id.action_contact_us:
            {
                url = "https://www.vendor.example/contact/";
                break;
            }
            case R.id.action_faq:
            {
                url = "https://www.vendor.example/services-faq/";
                break;
            }
            case R.id.action_privacy_policy:
            {
                url = "https://www.vendor.example/services-privacy-policy/";
                break;
            }
            case R.id.action_tutorial:
            {
                IntentLauncher.openTutorial(this);
                return true;
            }
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        if (!TextUtils.isEmpty(url))
        {
            IntentLauncher.openUrl(this, url);
            return true;
        }

        // Ids not matched in the switch leave url empty and are passed on to the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        // The flag is cleared before super.onPause and set only after super.onResume, so it is
        // true only between a completed resume and the next pause.
        Snapon.getInstance().inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Snapon.getInstance().inForeground = true;
    }
}
