/*
 * Feeds a RecyclerView with contact chips and narrows them with a text filter. The adapter keeps
 * two lists: the full chip list it was given and a separate list of shown rows. getItemCount and
 * binding read only the shown list, which stays empty until getFilter().filter(...) publishes a
 * result. ContactFilter builds a new match list in performFiltering, and publishResults copies it
 * into the shown list before notifying the view. Binding picks an avatar, highlights the search
 * query, and gives the four fixed action ids a larger label with no info line; row clicks go to
 * the optional OnItemClickListener.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.util.LetterTileProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactChipAdapter extends RecyclerView.Adapter implements Filterable {
    private ContactFilter filter;
    /**
     * The full, unfiltered list. The constructor replaces it with the caller's list object, and
     * the filter reads that same object, so later changes to it are seen on the next filter run.
     */
    private List<Chip> items = new ArrayList<>();
    /**
     * Rows actually shown. Only publishResults fills it, so a new adapter shows no rows until a
     * filter has run once, even with an empty query.
     */
    private List<Chip> filteredItems = new ArrayList();
    private final Context context;
    private final LetterTileProvider chipHelper;
    private Drawable circleBackground;

    public void setItemClickListener(ContactChipAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnItemClickListener itemClickListener;

    /**
     * Highlighted in the label and info on bind. setSearchQuery does not notify, so a new value
     * only reaches rows bound after it is set.
     */
    private String searchQuery;


    @Override
    public int getItemCount() {
        // Counts the filtered list rather than items, so every position passed to getItem and
        // bindItem indexes filteredItems.
        return filteredItems.size();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ContactChipAdapter.ItemViewHolder itemHolder = (ContactChipAdapter.ItemViewHolder) holder;
        bindItem(itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    private Chip getItem(int position) {
        return filteredItems.get(position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatar;
        private TextView label;
        private TextView info;
        private LinearLayout contactListItem;
        private LinearLayout contentLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            this.label = (TextView) itemView.findViewById(R.id.label);
            this.info = (TextView) itemView.findViewById(android.support.v4.R.id.info);
            this.contactListItem = (LinearLayout) itemView.findViewById(R.id.id_contact_list);
            this.contentLayout = (LinearLayout) itemView.findViewById(R.id.content);
        }
    }

    public ContactChipAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same contact item layout.
        View layout = LayoutBuilder.createContactItem(context, true);
        return new ContactChipAdapter.ItemViewHolder(layout);
    }

    public void bindItem(ContactChipAdapter.ItemViewHolder holder, final int position) {
        final Chip item = getItem(position);
        // Avatar source, in order: the chip's URI, a fixed drawable for the chat_support id,
        // otherwise a letter tile drawn from the label. Every branch sets the avatar visible
        // because holders are recycled. getId() must not be null here or in the checks below.
        if (item.getAvatarUri() != null) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageURI(item.getAvatarUri());
        } else if (item.getId().equals("chat_support")) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageResource(R.drawable.ic_siju_icon_staff_cuyo);
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.avatar.setPadding(0, 0, 0, 0);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setPadding(0, 0, 0, 0);
            holder.avatar.setImageBitmap(chipHelper.getLetterTile(item.getLabel()));
        }

        holder.label.setText(BitmapUtils.highlightMatchesStyled(context,
                ColorPalette.accentCyan, searchQuery, item.getLabel(), false));

        if (item.getInfo() != null) {
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setText(BitmapUtils.highlightMatchesStyled(context,
                    ColorPalette.accentCyan, searchQuery, item.getInfo(), false));
        } else holder.info.setVisibility(View.GONE);

        // Fixed action entries show only a larger label
        if (item.getId().equals("chat_support")
                || item.getId().equals("new_contact") ||
                item.getId().equals("search_contact") ||
                item.getId().equals("create_group")) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.info.setVisibility(View.GONE);

            // Both branches set the text size, so a recycled holder that last showed an action
            // entry at 17 goes back to 14 for a contact.
            holder.label.setTextSize(17);
        } else {
            holder.label.setTextSize(14);
            if (item.getInfo() != null) {
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(BitmapUtils.highlightMatchesStyled(context,
                        ColorPalette.accentCyan, searchQuery, item.getInfo(), false));
            } else holder.info.setVisibility(View.GONE);
        }



        holder.contactListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item, view);
                }
                // position is the value captured at bind time. The row is rebound after the
                // listener runs, so a change the listener made to the chip shows at once.
                notifyItemChanged(position);
            }

        });
    }

    public interface OnItemClickListener {
        void onItemClick(Chip contact, View view);
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Created once and reused afterwards; it keeps the items list object that the adapter
            // received in its constructor.
            filter = new ContactChipAdapter.ContactFilter(this, items);
        }

        return filter;
    }

    public ContactChipAdapter(Context context, List<Chip> aItems) {
        this.context = context;
        items = aItems;
        chipHelper = new LetterTileProvider(context);
        circleBackground = ContextCompat.getDrawable(context, R.drawable.circle_blue);
        int color = ColorPalette.primaryBlue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tints circleBackground with primaryBlue. The older path mutates first so the colour
            // filter does not reach other users of the same drawable resource.
            DrawableCompat.setTint(circleBackground, color);
        } else {
            circleBackground.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private class ContactFilter extends Filter {
        private List<Chip> items;
        private List<Chip> filteredItems;

        public ContactFilter(ContactChipAdapter adapter, List<Chip> newItems) {
            items = newItems;
            filteredItems = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filteredItems = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // An empty constraint shows every item, action entries included. The constraint must
            // not be null, since length() is called on it.
            if (constraint.length() == 0) {
                filteredItems.addAll(items);
            } else {
                // The query is lower-cased and trimmed at both ends; spaces inside it are kept.
                String queryString = constraint.toString().toLowerCase().trim();
                // Fixed action entries never match a search
                for (Chip item : items) {
                    // Example: info "555 123 45" becomes "55512345" before the test, so the query
                    // "51234" matches it. The query "555 123" does not match, because its space is
                    // kept. Labels are only lower-cased and keep their spaces.
                    if (!item.getId().equals("chat_support")
                            && !item.getId().equals("new_contact") &&
                            !item.getId().equals("search_contact") &&
                            !item.getId().equals("create_group") &&
                            (item.getLabel().toLowerCase().contains(queryString)
                                    || (item.getInfo() != null &&
                                    item.getInfo().toLowerCase().replaceAll("\\s","")
                                            .contains(queryString)))


                            ) {
                        filteredItems.add(item);
                    }

                }

            }

            // Each run makes a new list, so an earlier result is never changed. publishResults
            // copies it into the adapter's list instead of keeping the reference.
            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. The adapter's list is cleared and
            // refilled in place, so the list object never changes, and every row is then rebound.
            ContactChipAdapter.this.filteredItems.clear();
            ContactChipAdapter.this.filteredItems.addAll((ArrayList<Chip>) results.values);
            notifyDataSetChanged();
        }
    }
}
