/*
 * A list adapter whose first row (position 0) always shows the selected recipient token, followed
 * by one row per token in the address list. setAddresses swaps in the list's own instance of the
 * selected token and removes it from the list, so it appears only in that first row. getView
 * reuses a row or inflates a new one; createView stores the row's child views in a holder in the
 * view's tag, and bindView reads them back to fill them. Clicks on a row's delete button or
 * container are reported through AddressListener, always together with the selected token.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import java.util.List;

public class AddressAdapter extends BaseAdapter {
    private final Context context;
    private final AddressListener listener;
    private List<RecipientTokenView.RecipientToken> addresses;
    private RecipientTokenView.RecipientToken selected;

    public AddressAdapter(Context context, AddressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // With no list set, only the header row exists, so position 0 still maps to the selected
        // token.
        if (addresses == null)
            return 1;
        return addresses.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getAddressForPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row is disabled, so the list treats only the address rows as selectable
        // items.
        if (position == 0) {
            return false;
        }
        return true;
    }

    public RecipientTokenView.RecipientToken getAddressForPosition(int position) {
        if (position == 0)
            return selected;
        // Row positions are one ahead of list indexes because of the header; for example position
        // 3 reads addresses.get(2).
        return addresses == null ? null : getAddressAt(position);
    }

    private RecipientTokenView.RecipientToken getAddressAt(int position) {
        return addresses.get(position - 1);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = createView(viewGroup);
        }
        // bindView reads fields of the token with no null check, so a selected token must be set
        // before the header row is drawn.
        bindView(view, this.getAddressForPosition(position));
        return view;
    }

    public View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.x00011100011, parent, false);

        // This runs on every inflation, so the parent's background is set each time a row view is
        // created.
        parent.setBackgroundColor(ColorPalette.transparentA);
        // bindView casts the tag back to the holder, so every view passed to bindView must come
        // from createView.
        view.setTag(new AddressViewHolder(view));
        return view;
    }

    public void bindView(View view, final RecipientTokenView.RecipientToken token) {
        AddressViewHolder holder = (AddressViewHolder) view.getTag();
        String address = token.address.getAddress();
        holder.infoView.setText(address);
        holder.nameView.setText(token.getDisplayName(context));
        AvatarLoader.loadAvatar(context, holder.avatarView, token);
        holder.avatarView.setState(token.getState());
        // Whichever row's button is tapped, the listener receives the selected token, not the
        // token of that row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddressSelected(selected);
            }
        });
        // This is a reference comparison; setAddresses removes the selected token from the list,
        // so normally only the header row is bold.
        int isSelectedToken = selected == token ? Typeface.BOLD : Typeface.NORMAL;
        holder.infoView.setTypeface(null, isSelectedToken);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports both the selected token and the tapped row's token; on the header row
                // these are the same object.
                listener.onAddressAction(selected, token);
            }
        });
    }

    public void setSelectedAddress(RecipientTokenView.RecipientToken addr) {
        selected = addr;
    }

    public void setAddresses(List<RecipientTokenView.RecipientToken> newAddresses) {
        // The caller's list is kept by reference and changed in place by the remove below.
        addresses = newAddresses;
        // An equal token in the new list replaces the selected reference, so the identity check in
        // bindView matches the instance the list held. If no equal token is found, selected keeps
        // its old object.
        int pos = addresses.indexOf(selected);
        if (pos >= 0)
            selected = addresses.get(pos);
        // remove(Object) drops only the first equal element; if the selected token is absent, the
        // list is unchanged.
        addresses.remove(selected);

        notifyDataSetChanged();
    }

    /**
     * Callbacks fired by row clicks; the first argument is always the adapter's selected token.
     */
    public interface AddressListener {
        void onAddressSelected(RecipientTokenView.RecipientToken selectedAddress);

        void onAddressAction(RecipientTokenView.RecipientToken mailtoToken, RecipientTokenView.RecipientToken recipientToken);
    }

    /**
     * Caches a row's child views so bindView does no repeated view lookups on reused rows.
     */
    private static class AddressViewHolder {
        public final View container;
        public final TextView nameView;
        public final AvatarView avatarView;
        public final View deleteButton;
        public final TextView infoView;

        public AddressViewHolder(View view) {
            container = view.findViewById(R.id.container);
            nameView = (TextView) view.findViewById(R.id.name);
            avatarView = (AvatarView) view.findViewById(R.id.avatar_icon);
            deleteButton = view.findViewById(R.id.delete_button);
            // The info text view is looked up by an id from the support library's R class, not
            // from the app's R.
            infoView = (TextView) view.findViewById(android.support.v4.R.id.info);
        }
    }


}
