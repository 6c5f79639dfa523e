/*
 * Shows a row of tinted category icons in a RecyclerView and tracks which one is selected. Each
 * bound icon gets a click handler that first reports the category to the registered listener. It
 * then stores its position as selected and rebinds every item, so only that icon ends up
 * activated. selectItem and setSelectedPosition change the selection from outside in the same way.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.LayoutBuilder;
import com.elvotra.siju.nauta.R;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter {
    private static final String TAG = PostAdapter.class.toString();

    private List<Category> posts;
    private Context context;
    private RecyclerView recyclerView;
    private int selectedPosition;
    int tintColor;
    private OnPostClickListener listener;

    public PostAdapter(Context context, ArrayList<Category> posts, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.posts = posts;
        this.tintColor = ColorPalette.white;
    }


    /**
     * Every view type gets the same icon-and-name item layout.
     */
    public PostViewHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutBuilder.createIconNameItem(context);

        return new PostViewHolder(view);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    /**
     * Scans the whole list and selects each match in turn, so with duplicates the last equal
     * category wins; no match leaves the selection unchanged.
     */
    public void selectItem(Category category) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).equals(category)) {
                this.setSelectedPosition(i);
            }
        }
    }

    public void setOnPostClickListener(OnPostClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(final PostViewHolder holder, final int position) {
        final Category category = this.getItem(position);

        Drawable drawable = ContextCompat.getDrawable(context, category.icon);

        drawable = BitmapUtils.tintDrawable(drawable, tintColor);

        holder.icon.setImageDrawable(drawable);

        holder.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onPostClick(category, position);
                selectedPosition = position;
                // Rebinding every item is what clears the activated state from the previously
                // selected icon.
                notifyDataSetChanged();
            }
        });

        holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_botton_rectangle_blue));

        // Set on every bind because holders are recycled and would otherwise keep the activated
        // state of the item they showed before.
        holder.icon.setActivated(selectedPosition == position);
    }

    public Category getItem(int position) {
        return posts.get(position);
    }

    public void addItem(Category category) {
        posts.add(category);
        // Only the new last slot is announced, so existing holders keep their bindings.
        this.notifyItemInserted(posts.size() - 1);
    }

    public int getItemCount() {
        return posts.size();
    }

    public long getItemId(int i) {
        // Ids come from the category's hashCode, so equal categories share an id.
        return (long) posts.get(i).hashCode();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        this.bindHolder((PostViewHolder) holder, i);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.createHolder(viewGroup, i);
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        PostViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);
        }
    }

    public interface OnPostClickListener {
        void onPostClick(Category category, int position);
    }
}
