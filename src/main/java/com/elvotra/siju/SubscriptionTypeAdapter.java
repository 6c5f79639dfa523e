/*
 * Binds a list of PostType entries to RecyclerView rows showing an icon, a title and a
 * description, with one row marked as selected. onCreateViewHolder builds each row with
 * LayoutBuilder and TypeViewHolder looks up its views, then onBindViewHolder fills the text, the
 * icon and the click handler. The selected position is held here and changed only from outside
 * through setSelectedIndex; clicks are reported to the listener and do not change it.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.Post.PostType;
import com.elvotra.siju.nauta.R;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Adaptador de RecyclerView
 */

public class SubscriptionTypeAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(PostType type, View view, int position);
    }

    /**
     * Used as given; getItemCount and onBindViewHolder read it on every call.
     */
    private final List<PostType> types;
    private final Context context;
    /**
     * Defaults to 0, so the first row shows as selected until setSelectedIndex is called.
     */
    private int selectedIndex;
    private OnItemClickListener itemClickListener;
    private UserSettings profile;

    public SubscriptionTypeAdapter(Context context, List<PostType> types, UserSettings profile) {
        this.types = types;
        this.context = context;
        this.profile = profile;
    }

    private void bindTypeText(PostType type, TypeViewHolder holder) {
        holder.titleView.setText(type.title);
        holder.descriptionView.setText(type.description);
        CalligraphyUtils.applyFontToTextView(context, holder.titleView, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, holder.descriptionView, "fonts/MyriadPro-Regular.ttf");
        // Restyles the Calligraphy-applied typeface as NORMAL so a recycled row keeps no bold
        // style.
        holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.NORMAL);
        holder.descriptionView.setTypeface(holder.descriptionView.getTypeface(), Typeface.NORMAL);

        // Light theme uses dark text; every other theme uses light gray titles.
        if (profile.getThemeStyle() == R.style.AppThemeLight) {
            holder.titleView.setTextColor(ColorPalette.darkText);
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
            holder.descriptionView.setTextColor(ColorPalette.mediumGrey);
        }
    }

    private void bindClick(final PostType type, TypeViewHolder holder, final int index) {
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before setItemClickListener is called are ignored.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(type, v, index);
                }
            }
        });
    }

    private void bindIcon(TypeViewHolder holder, PostType type, int index) {
        holder.iconView.setImageResource(type.iconRes);
        // For example, with selectedIndex 2 only the row at position 2 gets the blue circle and
        // all others get gray.
        holder.iconView.setBackgroundResource(selectedIndex == index ?
                R.drawable.circle_blue : R.drawable.circle_gray);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Rebinds every row so the old selection turns gray and the new one turns blue.
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostType type = types.get(position);
        TypeViewHolder typeHolder = (TypeViewHolder) holder;
        bindTypeText(type, typeHolder);
        bindIcon(typeHolder, type, position);
        // The click handler is set again on each bind, so the position it reports matches the
        // row's latest binding.
        bindClick(type, typeHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutBuilder.createSubscriptionTypeItem(context);
        return new TypeViewHolder(itemView);
    }

    public class TypeViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconView;
        final TextView titleView;
        final TextView descriptionView;
        final RelativeLayout contentLayout;

        /**
         * The ids must exist in the view from LayoutBuilder.createSubscriptionTypeItem, or these
         * fields will be null.
         */
        public TypeViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ico_type);
            titleView = (TextView) itemView.findViewById(R.id.title_type);
            descriptionView = (TextView) itemView.findViewById(R.id.description_type);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.subscriptions_type_content);
        }
    }
}
