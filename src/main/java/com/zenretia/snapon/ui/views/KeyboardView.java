/*
 * Shows a sliding sticker panel with a horizontal grid of images. Each constructor inflates the
 * layout, builds the tap and long-press listeners and calls initialize. initialize wires hiding on
 * Back and on touch, sizes the grid for the orientation and starts loading packs in the
 * background. When the packs are ready, loadImagePacks creates a PackListController whose
 * selection listeners swap the grid's adapter. The show and hide methods animate the view's y
 * position and report through KeyboardCallback. Opening, configuration changes and long presses
 * all rebind through packLoader, so they need the packs to have finished loading first.
 */
package com.zenretia.snapon.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import app.store.HistoryStore;
import app.store.ImagePackManager;
import app.util.PackListController;

import com.zenretia.snapon.R;
import com.zenretia.snapon.main.service.views.KeyboardLayout;
import com.zenretia.snapon.model.ImagePack;
import com.zenretia.snapon.ui.widgets.EmptyRecyclerView;

import adapter.ImageAdapter;

import java.util.List;

public class KeyboardView extends KeyboardLayout {

	private KeyboardCallback keyboardCallback;
	private final EmptyRecyclerView recyclerView;
	private ImageAdapter imageAdapter;
	private View.OnClickListener itemClickListener;
	private View.OnLongClickListener itemLongClickListener;
	/**
	 * Span count of the horizontal grid, so the number of image rows: 1 in landscape, 3 otherwise.
	 * Every ImageAdapter built here is also given it.
	 */
	private int rowCount;
	/**
	 * Rebuilt by each loadImagePacks call. The show methods, the long-press listener and
	 * onConfigurationChanged call bindPacks on it.
	 */
	private PackListController packLoader;
	private List<ImagePack> imagePacks;

	private ImagePackManager stickerPackStore;

	private HistoryStore stickerHistory;

	public KeyboardView(Context context) {
		super(context);
		inflate(getContext(), R.layout.view_keyboard, this);
		recyclerView = findViewById(R.id.images_recycler_view);
		View emptyView = findViewById(R.id.empty_view);
		// Starts with three rows; initialize replaces this manager with one sized for the current
		// orientation.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false));
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasFixedSize(true);
		// Each image view carries its file path as its tag. A tap hands that path to the callback,
		// if one is set, and then slides the panel away.
		itemClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (getKeyboardCallback() != null) {
				getKeyboardCallback().onStickerSelected(imagePath);
			}
			hideKeyboard();
		};

		// A long press on a sticker that is in the recent history removes it and rebinds the packs
		// so the shown list updates. Returning true consumes the long press even when nothing was
		// removed, so no tap follows it.
		itemLongClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (stickerHistory.hasEntry(imagePath)) {
				stickerHistory.removeEntry(imagePath);

				//make sure adapter reflects these changes
				packLoader.bindPacks(imagePacks, stickerPackStore);
				Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
			}

			return true;
		};

		initialize();
	}

	/**
	 * Same setup as the one-argument constructor, with the attributes passed to the superclass.
	 */
	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.view_keyboard, this);
		recyclerView = findViewById(R.id.images_recycler_view);
		View emptyView = findViewById(R.id.empty_view);
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false));
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasFixedSize(true);
		itemClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (getKeyboardCallback() != null) {
				getKeyboardCallback().onStickerSelected(imagePath);
			}
			hideKeyboard();
		};

		itemLongClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (stickerHistory.hasEntry(imagePath)) {
				stickerHistory.removeEntry(imagePath);

				//make sure adapter reflects these changes
				packLoader.bindPacks(imagePacks, stickerPackStore);
				Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
			}

			return true;
		};
		initialize();
	}

	/**
	 * Same setup as the one-argument constructor, with attributes and default style passed to the
	 * superclass.
	 */
	public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(getContext(), R.layout.view_keyboard, this);
		recyclerView = findViewById(R.id.images_recycler_view);
		View emptyView = findViewById(R.id.empty_view);
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.HORIZONTAL, false));
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasFixedSize(true);
		itemClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (getKeyboardCallback() != null) {
				getKeyboardCallback().onStickerSelected(imagePath);
			}
			hideKeyboard();
		};

		itemLongClickListener = v -> {
			String imagePath = (String) v.getTag();

			if (stickerHistory.hasEntry(imagePath)) {
				stickerHistory.removeEntry(imagePath);

				//make sure adapter reflects these changes
				packLoader.bindPacks(imagePacks, stickerPackStore);
				Toast.makeText(getContext(), getContext().getString(R.string.sticker_removed), Toast.LENGTH_SHORT).show();
			}

			return true;
		};

		initialize();
	}

	private void initialize() {

		stickerHistory = new HistoryStore(getContext());

		// Consumes a Back key-down only while the panel is visible, and starts hiding it; every
		// other key event is left unhandled.
		setOnDispatchedKeyEventListener(new OnDispatchedKeyEventListener() {
			@Override
			public boolean onDispatchedKeyEvent(KeyEvent event) {
				boolean hidden = false;

				if (getVisibility() == View.VISIBLE) {

					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						hideKeyboard();
						hidden = true;
					}
				}

				return hidden;
			}
		});

		// Any touch-down that reaches this view itself while it is visible starts the hide
		// animation and consumes the touch.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean hidden = false;

				if (getVisibility() == View.VISIBLE) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						hideKeyboard();
						hidden = true;
					}
				}

				return hidden;
			}
		});

		int orientation = getResources().getConfiguration().orientation;

		// For example, a phone held upright gets 3 rows and one turned sideways gets 1.
		rowCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1 : 3;

		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), rowCount, GridLayoutManager.HORIZONTAL, false));

		stickerPackStore = new ImagePackManager(getContext());
		stickerPackStore.setListener(new ImagePackManager.ImagePackListener() {
			@Override
			public void onPacksReady() {
				// imagePacks is set only here: the default packs, then the downloaded ones. Pack
				// selection indexes into this list.
				imagePacks = stickerPackStore.takeDefaultPacks();
				imagePacks.addAll(stickerPackStore.getPacks());
				loadImagePacks();
			}
		});
		// Loading completes later through onPacksReady. Until then imagePacks and packLoader are
		// still null.
		stickerPackStore.initializeAsync();

	}

	public KeyboardCallback getKeyboardCallback() {
		return this.keyboardCallback;
	}

	public void loadImagePacks() {

		packLoader = new PackListController(getContext(), this, -1);
		packLoader.setPackSelectionListener(new PackListController.PackSelectionListener() {
			@Override
			public void onPackSelected(int packIndex) {
				// packIndex is a position in imagePacks, default packs first. A null entry leaves
				// the current adapter in place.
				ImagePack pack = imagePacks.get(packIndex);
				if (pack != null) {
					recyclerView.setAdapter(new ImageAdapter(getContext(), rowCount, pack.getImageFilePaths(), itemClickListener, itemLongClickListener));
				}
			}
		});

		packLoader.setFavoritesListener(new PackListController.FavoritesListener() {
			@Override
			public void onFavoritesSelected() {
				// Favorites come from the same HistoryStore that the long-press listener removes
				// entries from.
				imageAdapter = new ImageAdapter(getContext(), rowCount, stickerHistory.getRecentImagePaths(), itemClickListener, itemLongClickListener);
				recyclerView.setAdapter(imageAdapter);
			}
		});

	}

	public void hideKeyboard() {

		// Slides from y 0 down by the grid's height. The view becomes GONE and onClose is sent
		// only when the 250 ms animation ends, so the panel stays visible and touchable while it
		// slides.
		ObjectAnimator keyboardLayoutAnim = ObjectAnimator.ofFloat(this, "y", 0f, recyclerView.getHeight());
		keyboardLayoutAnim.setDuration(250L);
		keyboardLayoutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(GONE);

				if (getKeyboardCallback() != null) {
					getKeyboardCallback().onClose();
				}
			}
		});

		keyboardLayoutAnim.start();


	}

	public void showKeyboard() {
		// Restarts pack loading. The bindPacks call below uses the list already held, not the
		// result of this new load.
		stickerPackStore.initializeAsync();

		setVisibility(VISIBLE);
		packLoader.bindPacks(imagePacks, stickerPackStore);

		if (getKeyboardCallback() != null) {
			getKeyboardCallback().onOpen();
		}

		// Starts one grid height below its resting place and slides up to y 0.
		ObjectAnimator keyboardLayoutAnim = ObjectAnimator.ofFloat(this, "y", recyclerView.getHeight(), 0f);
		keyboardLayoutAnim.setDuration(250L);
		keyboardLayoutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});

		keyboardLayoutAnim.start();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (recyclerView == null) {
			return;
		}

		int orientation = newConfig.orientation;

		// A new manager is needed because the span count is fixed when a GridLayoutManager is
		// constructed.
		rowCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 1 : 3;

		GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rowCount, GridLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);

		//make sure adapter reflects these changes
		packLoader.bindPacks(imagePacks, stickerPackStore);
	}

	/**
	 * Runs the same steps as showKeyboard.
	 */
	public void showKeyboardAnimated(boolean slideUp) {

		stickerPackStore.initializeAsync();
		setVisibility(VISIBLE);
		packLoader.bindPacks(imagePacks, stickerPackStore);

		if (getKeyboardCallback() != null) {
			getKeyboardCallback().onOpen();
		}

		ObjectAnimator keyboardLayoutAnim = ObjectAnimator.ofFloat(this, "y", recyclerView.getHeight(), 0f);
		keyboardLayoutAnim.setDuration(250L);
		keyboardLayoutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});

		keyboardLayoutAnim.start();
	}

	public void setKeyboardCallback(KeyboardCallback keyboardCallback) {
		this.keyboardCallback = keyboardCallback;
	}

	/**
	 * Implemented by the host to learn when the panel opens and closes, and which sticker file
	 * path was tapped.
	 */
	public interface KeyboardCallback {

		void onOpen();

		void onClose();

		void onStickerSelected(String path);
	}
}
