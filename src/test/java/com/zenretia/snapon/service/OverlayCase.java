package com.zenretia.snapon.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.service.EmojiService;
import com.zenretia.snapon.main.service.views.KeyboardLayout;
import com.zenretia.snapon.testing.AndroidAssetList;
import com.zenretia.snapon.testing.AppTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.util.AppSettings;

/** Starts the emoji service and works its overlay as a user does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidAssetList.class)
public abstract class OverlayCase extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final String PACKS = app.getFilesDir() + "/Images/imagePacks/";
    final String LEAF = PACKS + "free/FreeImages/images/free_leaf.png";
    final String SUN = PACKS + "free/FreeImages/images/free_sun.png";
    final String BOLT = PACKS + "MakersFixers/MakersFixers/images/makers_bolt.png";

    ServiceController<EmojiService> service;
    KeyboardLayout overlay;

    /** Starts the service as the settings screen does, the first time waiting for the bundled packs. */
    void start() {
        boolean copied = AppSettings.isFreePacksCopied(app);
        service = Robolectric.buildService(EmojiService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        overlay = (KeyboardLayout) windows.getViews().get(windows.getViews().size() - 1);
        if (!copied) idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> "Finished copying files".equals(l.msg)));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    View view(int id) {
        return overlay.findViewById(id);
    }

    RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    void open() {
        view(R.id.button_open_keyboard).performClick();
        idle();
    }

    /** The paths the sticker grid shows, in order. */
    List<String> grid() {
        List<String> paths = new ArrayList<>();
        RecyclerView grid = list(R.id.images_recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) paths.add((String) grid.getChildAt(i).getTag());
        return paths;
    }

    View sticker(String path) {
        RecyclerView grid = list(R.id.images_recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) if (path.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        throw new AssertionError(path + " not in " + grid());
    }
}
