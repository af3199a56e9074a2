/*
 * Drives a horizontal strip of pack icons plus a favorites button, keeping a selected position
 * where -1 means favorites. bindPacks must run before any click or refreshSelection, since it
 * copies the packs and creates the adapter. It picks the initial selection (a newly bought pack,
 * or the first pack when there is no history) and sizes icons from the screen width. It then
 * installs a scroll listener that snaps to whole items and calls refreshSelection.
 * refreshSelection updates the highlights and notifies the favorites or pack listener, so
 * listeners set before bindPacks also receive the initial selection.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;
import com.zenretia.snapon.model.ImagePack;

import app.adapter.PackAdapter;
import app.decoration.PackSpacingDecoration;
import app.store.HistoryStore;
import app.store.ImagePackManager;

import java.util.ArrayList;
import java.util.List;

public class PackListController {
    private Context context;
    private View rootView;

    private PackSelectionListener packSelectionListener;
    private FavoritesListener favoritesListener;

    private List<ImagePack> packs;
    private PackAdapter packAdapter;
    /**
     * -1 means favorites; any other value is an index into packs.
     */
    private int selectedPosition;
    /**
     * Horizontal pixels scrolled since the last bind, summed by the scroll listener and used for
     * snapping.
     */
    private int scrollOffset = 0;


    public interface PackSelectionListener {
        void onPackSelected(int selectedPosition);
    }

    public interface FavoritesListener {
        void onFavoritesSelected();
    }

    public PackListController(Context context, View rootView, int selectedPosition) {
        this.context = context;
        this.rootView = rootView;
        this.selectedPosition = selectedPosition;
    }

    /**
     * One extra column is for the favorites button, with a cap of 7. For example, 3 packs give 4
     * columns, and 10 packs give 7. packs must already be set by bindPacks.
     */
    private int computeColumnCount() {
        int count = packs.size() + 1;
        return count > 7 ? 7 : count;
    }

    private int computeItemWidth() {
        int dimen = context.getResources().getDimensionPixelSize(R.dimen.dimen_1);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Screen width minus (columns − 2) gaps, divided by columns. For example, 1080 px, 7
        // columns and a 6 px gap give (1080 − 30) / 7 = 150.
        return (screenWidth - (computeColumnCount() - 1 - 1) * dimen) / computeColumnCount();
    }

    private void onFavoritesClick(View v) {
        // Without a favorites listener, a click on favorites changes nothing.
        if (favoritesListener != null) {
            selectedPosition = -1;
            refreshSelection();
        }
    }

    private void onPackClick(View v) {
        // The clicked view's tag must hold an Integer position, or the cast throws.
        selectedPosition = (Integer) v.getTag();
        refreshSelection();
    }

    /**
     * Needs packAdapter from bindPacks. A listener is notified on every call, including the
     * initial call from bindPacks.
     */
    private void refreshSelection() {
        ImageButton favoritesButton = rootView.findViewById(R.id.favorites_image_button);
        favoritesButton.setSelected(selectedPosition == -1);

        packAdapter.setSelectedPosition(selectedPosition);
        packAdapter.notifyDataSetChanged();
        if (selectedPosition == -1) {
            if (favoritesListener != null) {
                favoritesListener.onFavoritesSelected();
            }
        } else {
            if (packSelectionListener != null) {
                packSelectionListener.onPackSelected(selectedPosition);
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setPackSelectionListener(PackSelectionListener listener) {
        this.packSelectionListener = listener;
    }

    public void setFavoritesListener(FavoritesListener favoritesListener) {
        this.favoritesListener = favoritesListener;
    }

    public void bindPacks(List<ImagePack> packs, ImagePackManager manager) {
        String groupingId = PreferenceStore.getNewBoughtPackId(context);
        // A newly bought pack selects its index in the given list (-1, meaning favorites, if it is
        // absent). The message is shown and the stored id cleared even when the pack is not found,
        // so this happens only once.
        if (groupingId != null) {
            ImagePack purchasedPack = manager.getPack(groupingId);
            if (purchasedPack != null) {
                selectedPosition = packs.indexOf(purchasedPack);
            }

            DialogUtils.showMessageResource(context, R.string.message_new_bought);
            PreferenceStore.setNewBoughtPackId(context, null);
        }

        this.packs = new ArrayList<>(packs);
        // Falls back to the first pack only when favorites is selected, recent history is empty
        // and packs exist.
        if (selectedPosition == -1 && new HistoryStore(context).getRecentImagePaths().size() == 0 && this.packs.size() > 0) {
            selectedPosition = 0;
        }

        int iconWidth = computeItemWidth();

        final RecyclerView packsRecyclerView = rootView.findViewById(R.id.packs_recycler_view);
        // A one-row grid laid out horizontally.
        packsRecyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        // The new layout manager shows the strip from its start
        scrollOffset = 0;
        // Each bind reuses the strip, so its spacing is added only once
        if (packsRecyclerView.getItemDecorationCount() == 0) {
            packsRecyclerView.addItemDecoration(new PackSpacingDecoration(context));
        }

        // Snaps the list to the nearest item once scrolling stops
        packsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    snapToNearest(recyclerView);
                }
            }

            // scrollOffset is the horizontal scroll summed since the bind. E.g. width 152, offset
            // 230: round(1.51) = 2, so it scrolls 304 - 230 = 74 px forward.
            private void snapToNearest(RecyclerView recyclerView) {
                int targetIndex = Math.round((float) scrollOffset / iconWidth);
                scrollToItem(recyclerView, targetIndex);
            }

            private void scrollToItem(RecyclerView recyclerView, int position) {
                int dx = position * iconWidth - scrollOffset;
                // The snapping scroll itself ends in IDLE and calls back here. Because the offset
                // now sits on an item boundary, dx is 0 and snapping stops.
                if (dx != 0) {
                    recyclerView.smoothScrollBy(dx, 0);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dx;
            }
        });

        ImageButton favoritesButton = rootView.findViewById(R.id.favorites_image_button);
        ViewGroup.LayoutParams blp = favoritesButton.getLayoutParams();
        // The favorites button gets the same width as the pack icons, so the snap arithmetic
        // covers it too.
        blp.width = iconWidth;
        favoritesButton.setLayoutParams(blp);

        favoritesButton.setOnClickListener(this::onFavoritesClick);

        // The adapter works on the copied list, so later changes to the caller's list do not reach
        // it.
        packAdapter = new PackAdapter(this.packs, iconWidth, this::onPackClick);
        packsRecyclerView.setAdapter(packAdapter);

        refreshSelection();
    }
}
