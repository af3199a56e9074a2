package com.zenretia.snapon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.Snapon;
import com.zenretia.snapon.testing.AppTest;
import com.zenretia.snapon.ui.activities.SplashActivity;
import com.zenretia.snapon.ui.activities.StoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTest {

    @Test
    public void startsThroughTheApplicationAndGoesToTheStore() {
        assertEquals(Snapon.class, RuntimeEnvironment.getApplication().getClass());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        View progress = splash.findViewById(R.id.progress);
        assertNotNull(progress);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(StoreActivity.class, next).setup();
    }
}
