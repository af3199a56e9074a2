/*
 * Runs a floating sticker keyboard drawn over other apps, in a bottom-anchored window owned by the
 * service. onCreate inflates the overlay, hides the keyboard and the send view, wires the open
 * button, the back key and a layout listener, and then adds the window; onDestroy removes it.
 * Keyboard callbacks and every global layout pass call showOpenButtonWhenClosed, so the button's
 * visibility follows the other two views. The static running flag lets other code ask whether the
 * service is alive.
 */
package com.zenretia.snapon.main.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.service.views.KeyboardLayout;
import com.zenretia.snapon.ui.views.KeyboardView;
import com.zenretia.snapon.ui.views.SendStickerView;

import app.util.AnalyticsTracker;

/**
 * The sticker keyboard over other apps: a small button opens the keyboard, a sticker chosen in it
 * opens the send view for it, and back hides the keyboard. The button steps aside while either is open.
 */
public class EmojiService extends Service implements KeyboardView.KeyboardCallback {
    /**
     * Static so it can be read without an instance; set in onCreate and cleared in onDestroy.
     */
    private static boolean running;

    private WindowManager windowManager;
    private KeyboardLayout overlay;
    private KeyboardView keyboardView;
    private SendStickerView sendStickerView;
    private Button openButton;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        overlay = (KeyboardLayout) View.inflate(this, R.layout.service_overlay, null);
        keyboardView = overlay.findViewById(R.id.keyboard_view);
        sendStickerView = overlay.findViewById(R.id.send_sticker_view);
        openButton = overlay.findViewById(R.id.button_open_keyboard);

        keyboardView.setVisibility(View.GONE);
        sendStickerView.setVisibility(View.GONE);
        keyboardView.setKeyboardCallback(this);
        openButton.setOnClickListener(v -> keyboardView.showKeyboard());
        // the send view hides itself when cancelled or once it has shared
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(this::showOpenButtonWhenClosed);
        overlay.setOnDispatchedKeyEventListener(event -> {
            // Back is consumed only while the keyboard shows. Both down and up are consumed so the
            // app below never sees half a press, and the keyboard is hidden once, on up.
            boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK && keyboardView.getVisibility() == View.VISIBLE;
            if (back && event.getAction() == KeyEvent.ACTION_UP) keyboardView.hideKeyboard();
            return back;
        });

        // Full width but only as tall as the overlay. FLAG_NOT_TOUCH_MODAL lets touches outside
        // the window reach the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlay, params);
    }

    @Override
    public void onDestroy() {
        running = false;
        // The window belongs to the service and must be removed before it stops, or it would stay
        // on screen.
        windowManager.removeView(overlay);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound, so there is no binder to return.
        return null;
    }

    @Override
    public void onOpen() {
        AnalyticsTracker.trackKeyboardOpened(this);
        // The keyboard is now visible, so this check hides the open button.
        showOpenButtonWhenClosed();
    }

    @Override
    public void onClose() {
        showOpenButtonWhenClosed();
    }

    @Override
    public void onStickerSelected(String path) {
        // The path is set before the view is shown; making it visible then makes the check below
        // hide the open button.
        sendStickerView.setImagePath(path);
        sendStickerView.setVisibility(View.VISIBLE);
        showOpenButtonWhenClosed();
    }

    /** The open button would cover the keyboard and the send view, so it shows only while both are closed. */
    private void showOpenButtonWhenClosed() {
        boolean closed = keyboardView.getVisibility() == View.GONE && sendStickerView.getVisibility() == View.GONE;
        openButton.setVisibility(closed ? View.VISIBLE : View.GONE);
    }
}
