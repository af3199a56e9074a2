package com.zenretia.snapon.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.parse.ParseTestAccess;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.billing.IabHelper;
import app.store.ConfigCache;

/** Base of the app's Robolectric tests: waits for main-thread callbacks and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Runs the main looper, moving its clock on by 50 ms a turn, until the condition holds
     * (background tasks post their results there).
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The analytics events sent so far (the stand-in logs each), oldest first. */
    public static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @After
    public void resetApp() throws Exception {
        ParseTestAccess.destroy();
        IabHelper.clear();
        for (String name : new String[] {"instance", "configFile"}) {
            Field field = ConfigCache.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The config file's path is fixed by the first test that used it; the next test starts without the file.
        Field path = ConfigCache.class.getDeclaredField("configPath");
        path.setAccessible(true);
        new File((String) path.get(null)).delete();
        // FileProvider caches its roots, which lie in each test's own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
