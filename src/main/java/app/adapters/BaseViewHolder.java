package app.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds a row's views and fills them from one item.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
