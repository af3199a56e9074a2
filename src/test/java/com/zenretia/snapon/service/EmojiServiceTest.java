package com.zenretia.snapon.service;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.store2.HistoryStore;
import app.util.PreferenceStore;

/** Issue 6, jobs 1-3: the bundled packs and the keyboard of the emoji service. */
public class EmojiServiceTest extends OverlayCase {

    @Test
    public void bundledPacksAreCopiedOnceAndShownWithTheirIcons() {
        start();
        assertTrue(new File(LEAF).exists() && new File(SUN).exists() && new File(BOLT).exists());
        assertEquals("Leaves", lookup.FreeImageLookup.findByFileName(app, "free_leaf.png").getPackName());
        open();
        RecyclerView strip = list(R.id.packs_recycler_view);
        assertEquals(2, strip.getChildCount());
        String[] icons = {PACKS + "free/FreeImages/kb_icon_selected@3x.png", PACKS + "MakersFixers/MakersFixers/kb_icon@3x.png"};
        for (int i = 0; i < 2; i++) {
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) strip.getChildAt(i)).getDrawable();
            assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeFile(icons[i])));
        }
        service.destroy();

        new File(BOLT).delete();
        start();
        open();
        list(R.id.packs_recycler_view).getChildAt(1).performClick();
        idle();
        assertFalse(new File(BOLT).exists());
        assertEquals(1, grid().size());

        view(R.id.keyboard_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -5, -5, 0));
        idle();
        open();
        strip = list(R.id.packs_recycler_view);
        int gap = strip.getChildAt(1).getLeft() - strip.getChildAt(0).getRight();
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dimen_1), gap);
    }

    @Test
    public void keyboardOpensOnTheFirstPackSwitchesPacksAndHandsOverTheTappedSticker() {
        start();
        open();
        assertEquals(View.VISIBLE, view(R.id.keyboard_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.favorites_image_button).getVisibility());
        assertEquals(List.of(LEAF, SUN), grid());
        assertEquals(3, ((GridLayoutManager) list(R.id.images_recycler_view).getLayoutManager()).getSpanCount());
        idleUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("keyboardOpened category=appUsage")));

        list(R.id.packs_recycler_view).getChildAt(1).performClick();
        idle();
        assertEquals(BOLT, grid().get(0));

        sticker(BOLT).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.send_sticker_view).getVisibility());
        assertTrue(new HistoryStore(app).getRecentImagePaths().isEmpty());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasOneRow() {
        start();
        open();
        assertEquals(1, ((GridLayoutManager) list(R.id.images_recycler_view).getLayoutManager()).getSpanCount());
    }

    @Test
    public void favouritesListRecentStickersMostUsedFirstAndLongPressRemovesOne() {
        start();
        HistoryStore history = new HistoryStore(app);
        history.recordUsage(LEAF);
        history.recordUsage(BOLT);
        history.recordUsage(BOLT);
        open();
        assertTrue(view(R.id.favorites_image_button).isSelected());
        assertEquals(List.of(BOLT, LEAF), grid());

        sticker(BOLT).performLongClick();
        idle();
        assertEquals("Sticker removed from recents", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(LEAF), grid());
        assertEquals(View.VISIBLE, view(R.id.keyboard_view).getVisibility());

        list(R.id.packs_recycler_view).getChildAt(0).performClick();
        idle();
        view(R.id.favorites_image_button).performClick();
        idle();
        assertEquals(List.of(LEAF), grid());
    }

    @Test
    public void longPressOnAPackStickerRemovesNothing() {
        start();
        open();
        sticker(SUN).performLongClick();
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, view(R.id.keyboard_view).getVisibility());
    }

    @Test
    public void backAndATouchOutsideTheGridHideTheKeyboard() {
        start();
        open();
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
        assertFalse(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        open();
        view(R.id.keyboard_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -5, -5, 0));
        idle();
        assertEquals(View.GONE, view(R.id.keyboard_view).getVisibility());
    }

    @Test
    public void aPackJustDownloadedIsSelectedOnceWithTheNewPackMessage() throws Exception {
        start();
        File images = new File(PACKS + "cats/obj1/images");
        images.mkdirs();
        File cat = new File(images, "cat.png");
        java.nio.file.Files.copy(new File(LEAF).toPath(), cat.toPath());
        new HistoryStore(app).recordUsage(SUN);
        PreferenceStore.setNewBoughtPackId(app, "cats");
        open();
        assertEquals(List.of(cat.getPath()), grid());
        assertEquals("Your new pack is ready", ShadowToast.getTextOfLatestToast());
        assertTrue(list(R.id.packs_recycler_view).getChildAt(2).isSelected());

        sticker(cat.getPath()).performClick();
        idle();
        ShadowToast.reset();
        open();
        assertEquals(List.of(SUN), grid());
        assertNull(ShadowToast.getLatestToast());
    }
}
