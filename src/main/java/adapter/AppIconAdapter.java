/*
 * Lists one icon for each app package that can receive an image shared with ACTION_SEND, for a
 * RecyclerView. The constructor queries the package manager once, so the list stays fixed for the
 * adapter's life. Every cell is a 48dp square ImageView with the shared click listener. Binding
 * sets the cell's tag to the package name, so the listener can tell which app was tapped from the
 * clicked view.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.BaseViewHolder;

/**
 * The icons of the apps that take a shared image, each with its package name as tag.
 */
public class AppIconAdapter extends RecyclerView.Adapter<BaseViewHolder<ResolveInfo>> {
    private final Context context;
    private final View.OnClickListener clickListener;
    private final List<ResolveInfo> apps = new ArrayList<>();

    public AppIconAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        List<String> packages = new ArrayList<>();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(share, 0)) {
            // A package with several share activities keeps only the one the query returned first,
            // so each app appears once.
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
                apps.add(info);
            }
        }
    }

    @Override
    public BaseViewHolder<ResolveInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Converts 48 density-independent pixels to pixels. At density 2.0 this gives 96, and the
        // cast truncates any fraction.
        int side = (int) (48 * context.getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new RecyclerView.LayoutParams(side, side));
        icon.setOnClickListener(clickListener);
        PackageManager packageManager = context.getPackageManager();
        return new BaseViewHolder<ResolveInfo>(icon) {
            @Override
            public void bind(ResolveInfo app) {
                itemView.setTag(app.activityInfo.packageName);
                ((ImageView) itemView).setImageDrawable(app.loadIcon(packageManager));
            }
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<ResolveInfo> holder, int position) {
        holder.bind(apps.get(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
