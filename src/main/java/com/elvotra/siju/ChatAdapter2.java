/*
 * Feeds a RecyclerView with a chat list that mixes three kinds of row: a null entry shows a
 * spinner, an entry of type 20 shows a horizontal strip of contacts through a nested adapter, and
 * any other entry shows a conversation row. Every bind of a conversation row rebuilds its views in
 * fixed steps: status and time column, preview text, avatar and name, attachment thumbnail, click
 * listeners, then a background shade that follows the selection. Selection is kept in
 * SparseBooleanArrays keyed by adapter position, so callers that insert or remove entries must
 * keep those positions in step. A scroll listener added in the constructor raises onEndReached
 * when the last visible row comes within prefetchThreshold of the end, and stays quiet while
 * loadingMore is true.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.views.ScrollViewMaxHeight;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ChatAdapter2 extends RecyclerView.Adapter {

    /**
     * Shared by every row for inflation, resources, dimension conversion and the Glide and
     * MessagingController calls.
     */
    private final Context context;
    /**
     * Held by reference, so changes the caller makes to this list appear here once the adapter is
     * notified; null entries stand for the loading row.
     */
    private final List<Message2> messages;
    /**
     * Written by the scroll listener on each scroll event and read only there, together with
     * itemCount.
     */
    private int lastVisiblePosition;
    private int itemCount;
    /**
     * Receives row events and the end-of-list notice; may be null until setChatListener is called.
     */
    private ChatListener chatListener;
    /**
     * Contacts shown in the favorites strip; replaced by updateUsers and handed to the header on
     * each bind.
     */
    private List<Contact> users;
    /**
     * When non-empty, matches of this text are highlighted in the preview line of non-contact
     * rows.
     */
    private String filterText;
    /**
     * Maps position to true for each selected row; drives row color, shadow visibility and the
     * avatar's selected flag.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Mirrors selectedItems on each toggle and is emptied by clearHighlights.
     */
    private SparseBooleanArray changedItems;
    /**
     * Set when onEndReached fires so that further scroll events don't fire it again.
     */
    private boolean loadingMore;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int typeChat = 1;
    private final int typeProgress = 0;
    private final int typeFavorites = 2;
    /**
     * Number of rows from the end at which loading starts; with 1, reaching the last row triggers
     * it.
     */
    private int prefetchThreshold = 1;
    private String fixedValue = "X00010111001";
    /**
     * Supplies the theme style that selects row and header colors and the flag that enables
     * attachment thumbnails.
     */
    private UserSettings settings;
    /**
     * Told which contact in the favorites strip was tapped; set by updateUsers.
     */
    private OnUserClickListener onUserClickListener;
    /**
     * Status icons tinted once in loadIcons and shared by every conversation row.
     */
    private Drawable reportIcon;
    private Drawable pendingIcon;
    private Drawable readIcon;
    private Drawable deliveredIcon;
    private Drawable sentIcon;
    private Drawable editIcon;

    /**
     * The RecyclerView passed here must use a LinearLayoutManager, since the scroll listener casts
     * its layout manager to that class.
     */
    public ChatAdapter2(Context context, List<Message2> messages, UserSettings settings, RecyclerView recyclerView, List<Contact> users) {
        this.messages = messages;
        this.context = context;
        this.settings = settings;
        this.users = users;

        selectedItems = new SparseBooleanArray();
        changedItems = new SparseBooleanArray();

        loadIcons();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Example: with 50 items and the last visible position at 49, 50 <= 49 + 1 holds
                // and onEndReached fires; at position 40 it does not.
                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && (itemCount <= (lastVisiblePosition + prefetchThreshold))) {
                    //Load next
                    loadingMore = true;

                    if (chatListener != null) {
                        chatListener.onEndReached();
                    }
                }
            }
        });
    }

    /**
     * Forwards the tapped avatar's position to onItemToggled; the adapter's own selection only
     * changes through toggleSelection.
     */
    private void notifyItemClick(int position, View v) {
        if (chatListener != null) {
            chatListener.onItemToggled(position);
        }
    }

    /**
     * Passes the message, the tapped view and the bound position to the listener when one is set.
     */
    private void onMessageClick(Message2 item, int position, View v) {
        if (chatListener != null) {
            chatListener.onMessageClick(item, v, position);
        }
    }

    /**
     * Returning true consumes the long press, so the ordinary click listener on the same view is
     * not also run.
     */
    private boolean onMessageLongClick(Message2 item, ChatRoom chatRoom, int position, View v) {
        chatListener.onMessageLongClick(item, chatRoom, position);
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }

    /**
     * Shows a round 45dp thumbnail only for messages of type 2 from a sender who is not a contact
     * and only when the mini-picture setting is on; every other row hides the view.
     */
    private void bindAttachment(MessageViewHolder vh, Message2 item) {
        MessagingController mc = MessagingController.getInstance(context);
        boolean isContact = mc.isContact(item);

        if (item.type == 2 && !isContact && settings.isShowMiniPicture()) {
            // Example: at a display density of 2.0, 5dp becomes 10px and 45dp becomes 90px; the
            // int cast truncates any fraction.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());

            ImageView imageView = vh.attachmentView;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, px, 0);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);

            // Glide is asked to load only a file that exists and holds at least one byte; a null
            // path skips the load.
            File attachFile = item.attachmentPath != null ? new File(item.attachmentPath) : null;
            if (attachFile != null && attachFile.exists() && attachFile.length() > 0) {
                Glide.with(context)
                        .load(item.attachmentPath)
                        .asBitmap()
                        .centerCrop()
                        .error(R.drawable.ic_image_black_24dp)
                        .into(new BitmapImageViewTarget(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                // The loaded bitmap is first given a white circular border, then
                                // wrapped in a drawable clipped to a circle before it replaces the
                                // view's image.
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), BitmapUtils.createCircleBorderedBitmap(resource, context, ColorPalette.white));
                                circularBitmapDrawable.setCircular(true);
                                imageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }

            vh.attachmentView.setVisibility(View.VISIBLE);
        } else {
            vh.attachmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Called once from the constructor, before any bind reads the icon fields. From API 21 the
     * drawable is wrapped and tinted; below that a SRC_IN color filter is used. mutate() gives
     * each icon its own state, which keeps sentIcon, deliveredIcon and readIcon, two of which
     * share one resource, from changing each other's tint.
     */
    private void loadIcons() {
        int iconColor = ColorPalette.brandCyan;
        int transparent = ColorPalette.white;
        int reportColor = ColorPalette.red;
        int disabledColor = ColorPalette.paleGrey;

        reportIcon = ContextCompat.getDrawable(context, R.drawable.siju_icon_denunciar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            reportIcon = DrawableCompat.wrap(reportIcon);
            DrawableCompat.setTint(reportIcon.mutate(), reportColor);
        } else {
            reportIcon.mutate().setColorFilter(reportColor, PorterDuff.Mode.SRC_IN);
        }

        //Icono de reloj
        pendingIcon = ContextCompat.getDrawable(context, R.drawable.ic_query_builder_black_24dp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pendingIcon = DrawableCompat.wrap(pendingIcon);
            DrawableCompat.setTint(pendingIcon.mutate(), iconColor);
        } else {
            pendingIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        editIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_ajustes_00_lapiz);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editIcon = DrawableCompat.wrap(editIcon);
            DrawableCompat.setTint(editIcon.mutate(), iconColor);
        } else {
            editIcon.mutate().setColorFilter(transparent, PorterDuff.Mode.SRC_IN);
        }

        //Icono de palomitas sencillas
        sentIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomita_100px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sentIcon = DrawableCompat.wrap(sentIcon);
            DrawableCompat.setTint(sentIcon.mutate(), disabledColor);
        } else {
            sentIcon.mutate().setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        }

        deliveredIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomitadoble_100px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deliveredIcon = DrawableCompat.wrap(deliveredIcon);
            DrawableCompat.setTint(deliveredIcon.mutate(), iconColor);
        } else {
            deliveredIcon.mutate().setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        }

        readIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomitadoble_100px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            readIcon = DrawableCompat.wrap(readIcon);
            DrawableCompat.setTint(readIcon.mutate(), disabledColor);
        } else {
            readIcon.mutate().setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * Returns white or mist in the light theme and darkText or graphite otherwise, the second
     * color of each pair being used for selected rows.
     */
    public int getRowColor(int position) {
        int colorInt;
        //Asigna un color u otro dependiendo del modo
        //noinspection WrongConstant
        if (settings.getThemeStyle() == R.style.AppThemeLight) {
            // selectedItems.get with a default of false treats positions that were never toggled
            // as unselected.
            colorInt = !selectedItems.get(position, false) ? ColorPalette.white : ColorPalette.mist;
        } else {
            colorInt = !selectedItems.get(position, false) ? ColorPalette.darkText : ColorPalette.graphite;
        }
        return colorInt;
    }

    /**
     * Only empties changedItems; no row is rebound.
     */
    public void clearHighlights() {
        changedItems.clear();
    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setFilterText(String s) {
        this.filterText = s;
    }

    /**
     * Position 0 holds the favorites header: a type-20 message is written there, overwriting entry
     * 0 when the list has entries and added when the list is empty.
     */
    public void updateUsers(List<Contact> users, OnUserClickListener onUserClickListener) {
        this.users = users;
        this.onUserClickListener = onUserClickListener;

        if (messages.size() > 0) {
            messages.set(0, new Message2(0L, 20, "favorites@chat.example"));
        } else {
            messages.add(0, new Message2(0L, 20, "favorites@chat.example"));
        }

        // Rebinds row 0 so the header picks up the new users list.
        notifyItemChanged(0);
    }

    /**
     * Every row is rebound because any of them may have shown the selected color.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggling flips both arrays together; example: toggling position 3 twice leaves neither array
     * holding 3, and each call rebinds only that row.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            changedItems.delete(position);
        } else {
            selectedItems.put(position, true);
            changedItems.put(position, true);
        }

        notifyItemChanged(position);
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the returned positions come back in ascending
     * order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }

        return positions;
    }

    /**
     * Removes the entry without notifying the RecyclerView and without shifting the keys in
     * selectedItems; callers handle both.
     */
    public void removeItem(int position) {
        messages.remove(position);
    }

    /**
     * Counts only the positions currently stored as selected.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to the spinner and type 20 to the favorites header; any other type is
        // a conversation row.
        return messages.get(position) == null ? typeProgress :
                messages.get(position).type == 20 ? typeFavorites : typeChat;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        } else if (holder instanceof MessageViewHolder) {
            //Mensaje
            final Message2 item = messages.get(position);
            // A non-null room makes the row show the room's name and members instead of the sender
            // contact.
            ChatRoom chatRoom = item.getRoom();

            MessageViewHolder vh = (MessageViewHolder) holder;
            // bindMessageText runs before bindAvatarAndName, which looks up a view with R.id.name,
            // the id bindMessageText gives its freshly created title view; bindShadow runs last
            // and sets the row background.
            bindStatusAndTime(vh, item);
            bindMessageText(item, vh);
            bindAvatarAndName(vh, item, chatRoom, position);
            bindAttachment(vh, item);
            bindClickListeners(item, chatRoom, vh, position);
            bindShadow(vh, position);
        } else if (holder instanceof FavoritesHeaderViewHolder) {
            //Favoritos
            FavoritesHeaderViewHolder favoriteViewHolder = (FavoritesHeaderViewHolder) holder;
            // Passes the adapter's current list; the nested adapter refreshes only when it
            // receives a different list object.
            favoriteViewHolder.favoritesAdapter.setUsers(users);
        }
    }

    private void bindClickListeners(final Message2 item, final ChatRoom chatRoom, MessageViewHolder vh, final int position) {
        // The listeners capture the position given to this bind and report that value until the
        // row is bound again.
        vh.iconFront.setOnClickListener(v -> {
            notifyItemClick(position, v);
        });
        vh.contentItem.setOnClickListener(v -> {
            onMessageClick(item, position, v);
        });
        vh.contentItem.setOnLongClickListener(v -> {
            return onMessageLongClick(item, chatRoom, position, v);
        });
    }

    private void bindShadow(MessageViewHolder vh, int position) {
        // Rows are recycled, so the shadow added by an earlier bind is removed first to keep them
        // from stacking.
        View toRemove = vh.contentItem.findViewById(R.id.shadow);
        if (toRemove != null) {
            vh.contentItem.removeView(toRemove);
        }

        // The shadow is a 4dp gradient strip at index 0 of contentItem, shown only when the row
        // color is mist, that is for a selected row in the light theme.
        int color = getRowColor(position);
        View shadow = new View(context);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        shadow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        shadow.setBackgroundResource(R.drawable.grad1);
        shadow.setId(R.id.shadow);
        vh.contentItem.addView(shadow, 0);
        if (color == ColorPalette.mist) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.INVISIBLE);
        }

        vh.contentItem.setBackgroundColor(color);
    }

    private void bindAvatarAndName(MessageViewHolder vh, Message2 item, ChatRoom chatRoom, int position) {
        // The room branch takes the avatar from the room's name and members; the other branch uses
        // the sender contact.
        if (chatRoom != null) {
            ChatRoom room = item.getRoom();

            // Both branches give the avatar 10dp margins left and right before AvatarBuilder draws
            // into it.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.iconFront.getLayoutParams();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            params.setMargins(px, 0, px, 0);
            vh.iconFront.setLayoutParams(params);

            // Receives the row color and selection flag so the avatar matches the row background.
            new AvatarBuilder(context, room.getName(), room.getUsers(context, settings), AvatarBuilder.AvatarSize.MEDIUM, vh.iconFront, getRowColor(position), selectedItems.get(position, false), null);

            EmojiTextView name = (EmojiTextView) vh.itemView.findViewById(R.id.name);
            name.setText(room.getName());
        } else {
            Contact user = item.getUser(context);

            // Spaces are stripped from the sender email; a result of two characters or fewer is
            // swapped for a fixed placeholder name. Example: "a b" becomes "ab", length 2, so the
            // placeholder is used.
            String fromEmail = user.email;
            fromEmail = fromEmail.replace(" ", "");
            if (fromEmail == null || fromEmail.isEmpty() || fromEmail.length() <= 2) {
                fromEmail = "Desconocido";
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.iconFront.getLayoutParams();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            params.setMargins(px, 0, px, 0);
            vh.iconFront.setLayoutParams(params);

            // Passes the user's avatar, the message color, the cleaned email and the raw message
            // email, plus the same row color and selection flag as the room branch.
            new AvatarBuilder(context, user.avatar, item.userColor, fromEmail, AvatarBuilder.AvatarSize.MEDIUM, item.email, vh.iconFront, getRowColor(position), selectedItems.get(position, false), null);

            EmojiTextView name = (EmojiTextView) vh.itemView.findViewById(R.id.name);
            name.setText(user.name);
        }
    }

    /**
     * Rebuilds the time column from scratch on each bind: a vertical layout holding the relative
     * time, a 22dp status icon and, for messages from others, an optional unread badge.
     */
    private void bindStatusAndTime(MessageViewHolder vh, Message2 item) {
        int px;

        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        // Clearing first drops the views created by the previous bind of this recycled row.
        vh.timeLayout.removeAllViews();

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        vh.timeLayout.addView(linearLayout);

        // Time text is centered, on one line, 12sp, with 5dp below it.
        TextView timeTv = new TextView(context);
        timeTv.setGravity(Gravity.CENTER_HORIZONTAL);
        timeTv.setSingleLine(true);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeTv.setId(android.support.v4.R.id.time);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(0, 0, 0, px);
        timeTv.setLayoutParams(timeParams);

        linearLayout.addView(timeTv);

        //ICONO ESTADO
        ImageView icon = new ImageView(context);

        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics());
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics());

        // The icon is 22dp square with 5dp above it.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(w, h);
        iconParams.setMargins(0, BitmapUtils.dpToPx(5), 0, 0);
        icon.setLayoutParams(iconParams);
        // Setting gravity after setLayoutParams still takes effect because the view keeps this
        // same params object.
        iconParams.gravity = Gravity.CENTER;
        icon.setId(R.id.icon_status);
        linearLayout.addView(icon);

        //ICONO EDICION
        String editionText = Contact.getEditionTextByEmail(item.email);
        // The edit icon takes priority when the user is set, edition text exists for the email and
        // roomID is 0; otherwise the row shows either an unread badge for other people's messages
        // or a status icon for the user's own.
        if (item.user != null && editionText != null && !editionText.isEmpty() && item.roomID == 0) {
            icon.setImageDrawable(editIcon);
            icon.setVisibility(View.VISIBLE);
        } else if (!StorageUtils.isMine(item)) {
            // Counts stored messages from others with state 3 and this email, using bound
            // arguments; example: three such messages give a badge reading 3.
            long messagesNoViews = Message2.count(Message2.class, "isMe=0 AND state=? AND email=?",
                    new String[]{String.valueOf(3), item.email});

            // The status icon is hidden for other people's messages; only the badge, when the
            // count is above zero, appears below the time.
            icon.setVisibility(View.GONE);
            icon.setImageBitmap(null);

            // The badge is a blue circle at least 22dp wide with 7dp side padding, white 17dp text
            // and a bold font, so counts of several digits widen it.
            if (messagesNoViews > 0) {
                TextView messagesNoViewsTv = new TextView(context);

                messagesNoViewsTv.setVisibility(View.VISIBLE);
                messagesNoViewsTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                messagesNoViewsTv.setTextColor(Color.WHITE);
                messagesNoViewsTv.setGravity(Gravity.CENTER);
                messagesNoViewsTv.setBackgroundResource(R.drawable.circle_blue);
                messagesNoViewsTv.setMinWidth(BitmapUtils.dpToPx(22));
                messagesNoViewsTv.setPadding(
                        BitmapUtils.dpToPx(7),
                        0,
                        BitmapUtils.dpToPx(7),
                        BitmapUtils.dpToPx(1)
                );

                LinearLayout.LayoutParams messagesNoViewsParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                messagesNoViewsParams.gravity = Gravity.CENTER;
                messagesNoViewsParams.setMargins(0, BitmapUtils.dpToPx(5), 0, 0);

                CalligraphyUtils.applyFontToTextView(context, messagesNoViewsTv, "fonts/MyriadPro-BoldSemiCn.otf");

                messagesNoViewsTv.setLayoutParams(messagesNoViewsParams);
                linearLayout.addView(messagesNoViewsTv);
                messagesNoViewsTv.setText(String.valueOf(messagesNoViews));
            }
        } else {
            icon.setVisibility(View.VISIBLE);
            // State 0 shows reportIcon, 1 sentIcon, 4 readIcon and 2 pendingIcon; any other state
            // clears the image but leaves the view visible.
            if (item.state == 0) {
                icon.setImageDrawable(reportIcon);
                icon.setVisibility(View.VISIBLE);
            } else if (item.state == 1) {
                icon.setImageDrawable(sentIcon);
                icon.setVisibility(View.VISIBLE);
            } else if (item.state == 4) {
                icon.setImageDrawable(readIcon);
                icon.setVisibility(View.VISIBLE);
            } else if (item.state == 2) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(pendingIcon);
            } else {
                icon.setImageBitmap(null);
            }
        }

        // Relative time text for the message timestamp, in the style that DateUtils formats
        // relative to now.
        CharSequence timeCs = DateUtils.getRelativeTimeSpanString(context, item.dateTime);

        // The stripped text is passed as the match term to highlightMatchesStyled against the full
        // time string, coloring matches brandCyan.
        String timeNa = BitmapUtils.stripNonAlphaText(context, timeCs.toString());

        timeTv.setText(
                BitmapUtils.highlightMatchesStyled(context, ColorPalette.brandCyan, timeNa, timeCs.toString(), false)
        );
        timeTv.setVisibility(View.VISIBLE);

        // State 3 makes the time bold, matching the bold name and preview set in bindMessageText.
        if (item.state == 3) {
            timeTv.setTypeface(timeTv.getTypeface(), Typeface.BOLD);
        } else {
            timeTv.setTypeface(timeTv.getTypeface(), Typeface.NORMAL);
        }
    }

    /**
     * Rebuilds the content area on each bind: a RelativeLayout with a 16dp lock icon at its end
     * and the name line beside it, then the preview line added under it in contentLayout.
     */
    private void bindMessageText(Message2 item, MessageViewHolder vh) {
        int px;
        vh.contentLayout.removeAllViews();

        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        final int emojiSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        // The RelativeLayout fills the width and wraps its height so the name line can be laid out
        // against the lock icon.
        RelativeLayout linearLayout = new RelativeLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        vh.contentLayout.addView(linearLayout);

        // Lock icon is 16dp square with 5dp on both sides.
        int lockWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        int lockHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        ImageView lockIv = new ImageView(context);

        RelativeLayout.LayoutParams lockIconParams =
                new RelativeLayout.LayoutParams(lockWidth, lockHeight);
        lockIconParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        lockIconParams.setMargins(margin, 0, margin, 0);
        lockIv.setLayoutParams(lockIconParams);
        lockIv.setImageResource(R.drawable.ic_lock_outline_red_24dp);

        // Gives the lock icon the id that the name and preview START_OF rules refer to.
        lockIv.setId(android.support.v4.R.id.icon);

        linearLayout.addView(lockIv);

        // Name line: one line, 18sp text and 18dp emoji, ellipsized at the end; bindAvatarAndName
        // fills in the text.
        EmojiTextView name = new EmojiTextView(context);

        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(0, 0, 0, px);

        name.setId(R.id.name);
        nameParams.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
        name.setLayoutParams(nameParams);
        name.setSingleLine(true);
        name.setEmojiSize(emojiSize);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setEllipsize(TextUtils.TruncateAt.END);

        linearLayout.addView(name);

        // Preview line: one line, 17sp dim gray text with 18dp emoji, ellipsized at the end.
        EmojiTextView lastMessage = new EmojiTextView(context);
        RelativeLayout.LayoutParams lastMessageParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lastMessageParams.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);

        lastMessage.setLayoutParams(lastMessageParams);

        lastMessage.setSingleLine(true);
        lastMessage.setEmojiSize(emojiSize);
        lastMessage.setId(R.id.lastmessage);
        lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        lastMessage.setTextColor(ColorPalette.dimGray);
        lastMessage.setEllipsize(TextUtils.TruncateAt.END);

        vh.contentLayout.addView(lastMessage);

        MessagingController mc = MessagingController.getInstance(context);

        boolean isContact = mc.isContact(item);

        // Preview text comes from MessagingController and is used as is unless a filter is active.
        Spannable spannable = MessagingController.getInstance(context).buildPreviewText(item, true);
        // State 3 rows use a light italic font set bold with a brandCyan name; all other rows use
        // the regular font in normal weight with a dark gray name.
        if (item.state == 3) {
            CalligraphyUtils.applyFontToTextView(context, lastMessage, "fonts/MyriadPro-LightSemiCnIt.otf");
            CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-LightSemiCnIt.otf");
            lastMessage.setTypeface(lastMessage.getTypeface(), Typeface.BOLD);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);

            name.setTextColor(ColorPalette.brandCyan);
        } else {
            CalligraphyUtils.applyFontToTextView(context, lastMessage, "fonts/MyriadPro-Regular.ttf");
            CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");
            lastMessage.setTypeface(lastMessage.getTypeface(), Typeface.NORMAL);
            name.setTypeface(name.getTypeface(), Typeface.NORMAL);
            name.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        }

        // Contacts show the lock icon and their preview is never filtered; other senders hide it
        // and may get highlighting.
        if (isContact) {
            lockIv.setVisibility(View.VISIBLE);
        } else {
            lockIv.setVisibility(View.GONE);

            if (this.filterText != null && !this.filterText.isEmpty()) {
                // toString() drops any spans from buildPreviewText, so the filtered preview keeps
                // only the highlight styling.
                String txtBase = spannable.toString();

                CharSequence ch = BitmapUtils.highlightMatchesStyled(
                        context,
                        ColorPalette.brandCyan,
                        filterText, txtBase,
                        false);

                lastMessage.setText(
                        ch
                );
                // Returning here keeps the plain spannable below from replacing the highlighted
                // text.
                return;
            }
        }
        lastMessage.setText(spannable);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for a view type not listed here.
        RecyclerView.ViewHolder vh = null;
        // The loading row is inflated against the parent without attaching it, as RecyclerView
        // requires.
        if (viewType == typeProgress) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.x00100010011, parent, false);
            vh = new LoadingViewHolder(itemView);
        } else if (viewType == typeChat) {
            //LAYOUT ITEM CHAT
            View view = View.inflate(context, R.layout.x00011111010, null);
            // Chat rows are inflated with no parent, while the header view is built in code by
            // LayoutBuilder.
            vh = new MessageViewHolder(view);
        } else if (viewType == typeFavorites) {
            //LAYOUT FAVORITOS
            View view = LayoutBuilder.createFavoritesView(context);
            vh = new FavoritesHeaderViewHolder(view);
        }
        return vh;
    }

    /**
     * Reports a tap on a contact in the favorites strip together with its position in that strip.
     */
    public interface OnUserClickListener {
        void onUserClick(Contact d, int position);
    }

    /**
     * Implemented by the screen that owns the list; all four callbacks run on row events or on
     * reaching the end.
     */
    public interface ChatListener {
        void onEndReached();

        void onMessageClick(Message2 item, View v, int position);

        void onMessageLongClick(Message2 item, ChatRoom chatRoom, int position);

        void onItemToggled(int position);
    }

    /**
     * Holds the spinner row; onBindViewHolder only sets it to indeterminate.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Builds the favorites header once per holder: picks a theme color, puts a 2dp shadow at the
     * top of containerFav, places the scroll container below it and attaches a horizontal
     * FavoritesAdapter seeded with the current users.
     */
    public class FavoritesHeaderViewHolder extends RecyclerView.ViewHolder {

        final ScrollViewMaxHeight container;
        final RecyclerView favoriteRecycler;
        final RelativeLayout containerFav;
        FavoritesAdapter favoritesAdapter;

        public FavoritesHeaderViewHolder(View itemView) {
            super(itemView);

            containerFav = (RelativeLayout) itemView.findViewById(R.id.rl_container_fav);
            favoriteRecycler = (RecyclerView) itemView.findViewById(R.id.favorite_recycler);
            container = (ScrollViewMaxHeight) itemView.findViewById(R.id.container);

            // Light theme uses smoke for the strip background; any other theme uses graphite.
            int colorCode;
            //Light mode
            if (settings.getThemeStyle() == R.style.AppThemeLight) {
                colorCode = ColorPalette.smoke;
            } else {
                colorCode = ColorPalette.graphite;
            }

            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            View shadow = new View(context);
            shadow.setId(R.id.shadow);
            shadow.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
            // Inserted at index 0 so the shadow sits first in containerFav.
            containerFav.addView(shadow, 0);

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) container.getLayoutParams();
            // The BELOW rule points at R.id.shadow, which the new shadow view received above, so
            // the container is laid out under it.
            lp.addRule(RelativeLayout.BELOW, R.id.shadow);
            container.setLayoutParams(lp);

            Context context = itemView.getContext();
            // Starts with no users; the constructor copies the null into an empty list, and
            // setUsers below supplies the real ones.
            favoritesAdapter = new FavoritesAdapter(context, null, colorCode);
            LinearLayoutManager llm = new LinearLayoutManager(ChatAdapter2.this.context, LinearLayoutManager.HORIZONTAL, false);
            favoriteRecycler.setLayoutManager(llm);
            favoriteRecycler.setAdapter(favoritesAdapter);

            favoritesAdapter.setUsers(users);

            // The light theme uses one gradient drawable and every other theme a dark shadow
            // drawable.
            shadow.setBackgroundResource(
                    settings.getThemeStyle() == R.style.AppThemeLight ? R.drawable.grad : R.drawable.shadow_fav_dark);
            container.setBackgroundColor(colorCode);
        }
    }

    /**
     * Nested adapter for the contact strip; each item shows an avatar and a name and reports taps
     * through onUserClickListener.
     */
    public class FavoritesAdapter extends RecyclerView.Adapter {
        private List<Contact> users;
        private int colorCode;
        private Context context;

        public FavoritesAdapter(Context context, List<Contact> users, int colorCode) {
            this.context = context;
            this.colorCode = colorCode;
            // The initial list is copied, but setUsers later keeps the caller's list object
            // itself.
            this.users = users != null ? new ArrayList<>(users) : new ArrayList<>();
        }

        /**
         * ACTION_DOWN plays view_in and every other action, such as move, up or cancel, plays
         * view_out; returning false lets the click listener still receive the tap.
         */
        private boolean onFavoriteTouch(View v, MotionEvent event) {
            Context ctx = event.getAction() == MotionEvent.ACTION_DOWN ? ChatAdapter2.this.context : ChatAdapter2.this.context;
            Animation animation = AnimationUtils.loadAnimation(ctx,
                    event.getAction() == MotionEvent.ACTION_DOWN ? R.anim.view_in : R.anim.view_out);
            v.startAnimation(animation);
            return false;
        }

        public FavoriteViewHolder createFavoriteHolder(ViewGroup parent, int viewType) {
            View view = LayoutBuilder.createFavoriteItem(ChatAdapter2.this.context);
            return new FavoriteViewHolder(view);
        }

        /**
         * The avatar uses the strip's colorCode as background and is never drawn as selected; the
         * click captures the user and the position of this bind.
         */
        public void bindFavorite(FavoriteViewHolder favoritViewHolder, final int position) {
            final Contact user = this.users.get(position);
            favoritViewHolder.nameView.setText(user.name);

            new AvatarBuilder(ChatAdapter2.this.context, user.avatar, user.color_code, user.name,
                    AvatarBuilder.AvatarSize.MEDIUM, user.email, favoritViewHolder.iconFront, colorCode, false, null);

            favoritViewHolder.favoriteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onUserClickListener != null) {
                        onUserClickListener.onUserClick(user, position);
                    }
                }
            });

            favoritViewHolder.favoriteItem.setOnTouchListener((view, event) -> onFavoriteTouch(view, event));
        }

        /**
         * Identity check: passing the same list object after changing it in place does not refresh
         * the strip.
         */
        public void setUsers(List<Contact> users) {
            if (this.users != users) {
                this.users = users;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFavorite((FavoriteViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFavoriteHolder(parent, viewType);
        }

        /**
         * Finds the strip item's name view, the clickable container that gets the touch animation
         * and the avatar holder.
         */
        public class FavoriteViewHolder extends RecyclerView.ViewHolder {
            final RelativeLayout iconFront;
            public TextView nameView;
            final LinearLayout favoriteItem;

            public FavoriteViewHolder(final View itemView) {
                super(itemView);

                Context context = itemView.getContext();
                nameView = (TextView) itemView.findViewById(R.id.name);
                favoriteItem = (LinearLayout) itemView.findViewById(R.id.favorite_item);
                iconFront = (RelativeLayout) itemView.findViewById(R.id.icon_front);

            }
        }
    }

    /**
     * Caches the views each bind fills: the avatar container, the content row whose background and
     * shadow are set, the attachment thumbnail, and the two layouts rebuilt on every bind.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final RelativeLayout iconFront;
        final RelativeLayout iconContent;
        final LinearLayout contentItem;
        private final ImageView attachmentView;
        private final LinearLayout timeLayout;
        private final LinearLayout contentLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            contentItem = (LinearLayout) itemView.findViewById(R.id.content_item);
            iconFront = (RelativeLayout) itemView.findViewById(R.id.icon_front);
            iconContent = (RelativeLayout) itemView.findViewById(R.id.icon_content);
            timeLayout = (LinearLayout) itemView.findViewById(R.id.ll_time);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
            attachmentView = (ImageView) itemView.findViewById(R.id.attachment);
        }


    }
}
