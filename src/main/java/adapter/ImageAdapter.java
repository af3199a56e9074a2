/*
 * Feeds a RecyclerView grid of sticker images loaded from file paths. Cells are square, sized from
 * the parent's height divided by rowCount, and every cell shares the click and long-click
 * listeners passed in. Binding sets each cell's tag to its path, so the listeners find the touched
 * image from the view. The path list is kept as passed rather than copied, so the caller's later
 * changes show once the adapter is notified.
 */
package adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import app.adapters.BaseViewHolder;

/**
 * The sticker grid: one square cell per image path, its path as the cell's tag, rowCount cells
 * high.
 */
public class ImageAdapter extends RecyclerView.Adapter<BaseViewHolder<String>> {
    private final Context context;
    private final int rowCount;
    private final List<String> imagePaths;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    public ImageAdapter(Context context, int rowCount, List<String> imagePaths,
                        View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.rowCount = rowCount;
        this.imagePaths = imagePaths;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public BaseViewHolder<String> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Integer division: a 300 px parent with rowCount 3 gives 100 px cells, and so does 301
        // px. The parent must already have a height, since 0 gives zero-size cells, and rowCount
        // must not be 0.
        int side = parent.getHeight() / rowCount;
        ImageView cell = new ImageView(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(side, side));
        cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.setOnClickListener(clickListener);
        cell.setOnLongClickListener(longClickListener);
        return new BaseViewHolder<String>(cell) {
            @Override
            public void bind(String path) {
                itemView.setTag(path);
                ((ImageView) itemView).setImageURI(Uri.fromFile(new File(path)));
            }
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<String> holder, int position) {
        holder.bind(imagePaths.get(position));
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }
}
