/*
 * Adds a gap, read once from the dimen_1 resource, to the left of every RecyclerView item but the
 * first.
 */
package app.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenretia.snapon.R;

/**
 * A gap of dimen_1 before every pack icon but the first.
 */
public class PackSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public PackSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.dimen_1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed has position NO_POSITION (-1), not 0, so it also gets the gap.
        outRect.left = parent.getChildAdapterPosition(view) == 0 ? 0 : spacing;
    }
}
