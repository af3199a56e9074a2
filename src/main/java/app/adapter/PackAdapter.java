/*
 * Shows one icon per pack in a strip and marks the selected one. Each cell is iconWidth wide and
 * fills the strip's height. Binding uses the adapter position as the item, so both the tag and the
 * selection check work on positions. setSelectedPosition only stores the index, so the caller must
 * notify the adapter before cells that are already bound redraw.
 */
package app.adapter;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.model.ImagePack;

import java.util.List;

import app.adapters.BaseViewHolder;

/**
 * The pack strip: each pack's keyboard icon, the selected one with its selected icon. Each cell
 * has its position as tag.
 */
public class PackAdapter extends RecyclerView.Adapter<BaseViewHolder<Integer>> {
    private final List<ImagePack> packs;
    private final int iconWidth;
    private final View.OnClickListener clickListener;
    /**
     * Starts at 0, so the first pack shows as selected until setSelectedPosition is called.
     */
    private int selectedPosition;

    public PackAdapter(List<ImagePack> packs, int iconWidth, View.OnClickListener clickListener) {
        this.packs = packs;
        this.iconWidth = iconWidth;
        this.clickListener = clickListener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public BaseViewHolder<Integer> onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView icon = new ImageView(parent.getContext());
        icon.setLayoutParams(new RecyclerView.LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setOnClickListener(clickListener);
        return new BaseViewHolder<Integer>(icon) {
            @Override
            public void bind(Integer position) {
                ImagePack pack = packs.get(position);
                // The Integer item is unboxed against the int field, so this compares values, not
                // references.
                boolean selected = position == selectedPosition;
                // A null pack gives a null path and a cleared image instead of an exception.
                // BitmapFactory.decodeFile also returns null for a missing or undecodable file,
                // which clears the image too.
                String iconPath = pack == null ? null : selected ? pack.getSelectedPreviewImagePath() : pack.getPreviewImagePath();
                itemView.setTag(position);
                itemView.setSelected(selected);
                ((ImageView) itemView).setImageBitmap(iconPath == null ? null : BitmapFactory.decodeFile(iconPath));
            }
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<Integer> holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }
}
