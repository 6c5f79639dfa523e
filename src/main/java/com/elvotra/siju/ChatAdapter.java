/*
 * Feeds a RecyclerView with chat rows built from one shared list of Message2 objects, choosing a
 * holder class from each message's type field. Every holder's bindPosition first runs the
 * BaseHolder layout (bubble alignment, last-row padding, avatar column) and then fills its own
 * views, in most cases also calling bindTimeLabel and bindStatus. The adapter appends and removes
 * extra rows tagged "typing", "online" and "options" at the end of the same list, pairing each
 * change with a notify call. Taps are routed to an optional ChatActionListener. The options row
 * reads chip fields that the showOptions methods set just before inserting it.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.Post.PostAdapter2;
import com.elvotra.siju.Post.PostMailSender;
import com.elvotra.siju.nauta.R;
import com.elvotra.siju.constants.TranslationLanguages;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Adapter over the caller's own message list. The constructor stores the list reference, so rows
 * added or removed here change that list. Any outside change needs a matching notify call before
 * the RecyclerView next lays out. Holders are inner classes and read adapter fields (messages,
 * chip settings, listeners, icons) at bind time rather than keeping copies.
 */
public class ChatAdapter
        extends RecyclerView.Adapter {

    /**
     * Handed to every PostAdapter2 that a post-result row creates. Setting it later only reaches
     * rows bound afterwards.
     */
    PostAdapter2.PostActionListener postListener;
    /**
     * Passed to the ChipAdapter that each options-row bind creates.
     */
    ChipAdapter.ItemClickListener chipsListener;
    /**
     * True when the constructor receives more than one contact.
     */
    boolean isGroupChat;
    private final Context context;
    /**
     * Contacts of the conversation. In a direct chat, avatars come from the first entry. findUser
     * searches this list before its fallback lookup.
     */
    private List<Contact> users;
    private final List<Message2> messages;
    /**
     * Bubble color for incoming messages whose roomID is 0. Whether it is dark also decides the
     * incoming text and date colors.
     */
    private final int defaultColor;
    private final int currentUserId;
    private UserSettings session;
    /**
     * Set while an options row is taken to sit at the end of the list. showOptions does nothing
     * while it is set, and showOptionsWithClick uses it to choose between replacing and appending.
     */
    private boolean optionsShown;
    /**
     * Chip data, title and back-button listener are held per adapter, not per message, so any
     * options row shows whatever values were set last.
     */
    private List<com.pchmn.materialchips.model.ChipInterface> chipUsers;
    private OnClickListener chipsClickListener;
    private ChatActionListener actionListener;
    /**
     * Supplies the typing bubble's color from the sender's address.
     */
    private FriendStore colorProvider;
    private RecyclerView recyclerView;
    /**
     * Status and file-row icons, built once in loadIcons and shared by every holder.
     */
    private Drawable reportIcon;
    private Drawable zoomIcon;
    private Drawable clockIcon;
    private Drawable clockIconMine;
    private Drawable checkIcon;
    private Drawable doubleCheckIcon;
    private Drawable doubleCheckReadIcon;
    private Drawable reportIconTinted;
    private String chipsTitle = "";
    /**
     * Read from the session once, in the constructor. A later change to the setting only affects a
     * new adapter.
     */
    private boolean showDateTime;
    private boolean tintIcons;

    static {
        // Runs when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("native-lib");
    }

    /**
     * session and users must be non-null, since both are dereferenced here. loadIcons runs last,
     * so every shared drawable exists before the first bind.
     */
    public ChatAdapter(RecyclerView recyclerView, UserSettings session, List<Message2> messages, Context context, boolean tintIcons, int defaultColor, List<com.pchmn.materialchips.model.ChipInterface> chipUsers, String chipsTitle, List<Contact> users) {
        super();
        this.messages = messages;
        this.context = context;
        this.currentUserId = session.getColor();
        this.session = session;
        this.chipUsers = chipUsers;
        this.colorProvider = FriendStore.newInstance(context);
        this.tintIcons = tintIcons;
        this.defaultColor = defaultColor;
        this.showDateTime = session.isShowDateTimeMessages();
        this.recyclerView = recyclerView;
        this.users = users;
        this.chipsTitle = chipsTitle;
        // One contact, or none, counts as a direct chat.
        isGroupChat = users.size() > 1;
        loadIcons();

    }


    /**
     * Own messages are always white. An incoming message with roomID 0 takes defaultColor. Any
     * other incoming message takes the color_code of the sender that findUser returns.
     */
    private int messageColor(Message2 message) {


        return !StorageUtils.isMine(message) ?
                (message.roomID == 0 ? defaultColor : findUser(message.email).color_code) :
                ColorPalette.white;

    }


    /**
     * State 0 shows reportIcon, 1 shows checkIcon, 4 shows doubleCheckReadIcon and 2 shows
     * clockIcon. Any other state only clears the image, leaving visibility as the previous bind
     * set it.
     */
    private void bindStatus(BaseHolder holder, Message2 message) {
        if (message.state == 0) {
            holder.statusIcon.setImageDrawable(reportIcon);
            holder.statusIcon.setVisibility(View.VISIBLE);

        } else if (message.state == 1) {
            holder.statusIcon.setImageDrawable(checkIcon);
            holder.statusIcon.setVisibility(View.VISIBLE);

        } else if (message.state == 4) {
            holder.statusIcon.setImageDrawable(doubleCheckReadIcon);
            holder.statusIcon.setVisibility(View.VISIBLE);

        } else if (message.state == 2) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageDrawable(clockIcon);

        } else {

            holder.statusIcon.setImageBitmap(null);
        }
        // Incoming messages hide the icon whatever their state, so delivery marks appear only on
        // the user's own rows.
        if (!StorageUtils.isMine(message)) {
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The separator gap is 1440 when showDateTime is set and 10 otherwise; 1440 is 24 × 60, a day
     * when counted in minutes. The per-message time label is visible only in the first case.
     */
    private void bindTimeLabel(BaseHolder holder, Message2 message, int position) {
        if (showDateTime) {
            bindDateSeparator(holder, message, position, 1440);
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            bindDateSeparator(holder, message, position, 10);
            holder.dateView.setVisibility(View.GONE);

        }
        // Puts the avatar column below the separator's view id, the same anchor that
        // bindDateSeparator gives the bubble.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconContainer.getLayoutParams();

        params.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);
        holder.iconContainer.setLayoutParams(params);
        // Own messages use smoke for type 2 and iron otherwise. Incoming messages use smoke on a
        // dark defaultColor and the dark card-background color on a light one.
        holder.dateView.setTextColor(StorageUtils.isMine(message) ? (message.type == 2 ? ColorPalette.smoke : ColorPalette.iron) : (!BitmapUtils.isDarkColor(defaultColor) ? ContextCompat.getColor(context, R.color.cardview_dark_background) : ColorPalette.smoke));


        // Bold is set afterwards, on top of whatever typeface the font call left on the view.
        CalligraphyUtils.applyFontToTextView(context, (holder.dateView),
                "fonts/MyriadPro-LightSemiCnIt.otf");
        holder.dateView.setTypeface
                (holder.dateView.getTypeface(), Typeface.BOLD);
        holder.dateView.setText(message.getTimeCreated());
    }

    /**
     * A recycled row may still hold a separator from the message it showed before, so any existing
     * one is removed before deciding again. i is the gap handed to Message2.isMessageMoreXMinutes.
     */
    private void bindDateSeparator(BaseHolder holder, Message2 message, int position, int i) {
        // Dip values become pixels by screen density and are truncated by the cast. At density
        // 1.5, 10dp gives 15 px and 5dp gives 7 px.
        final int convertedPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        final int convertedPadding2 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        TextView textView;
        if ((textView = (TextView) holder.rowLayout.findViewById(R.id.time_separator_chat)) != null) {
            holder.rowLayout.removeView(textView);

        }

        // The first row always gets a separator. Every other row is compared with the message just
        // before it.
        if (position == 0 ||
                Message2.isMessageMoreXMinutes(message, messages.get(Math.max(0, position - 1)), i)) {

            // The separator is built in code with a fixed id, so the next bind of this view can
            // find and remove it.
            textView = new TextView(context);
            textView.setId(R.id.time_separator_chat);
            textView.setText(message.getTimeDateSeparator(context, true));
            textView.setTextColor(ColorPalette.white);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(convertedPadding2, convertedPadding2, convertedPadding2, convertedPadding2);
            textView.setBackgroundResource(R.drawable.card);
            final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.setMargins(0, convertedPadding, 0, convertedPadding);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textView.setLayoutParams(relativeParams);

            CalligraphyUtils.applyFontToTextView(context, textView,
                    "fonts/MyriadPro-Regular.ttf");
            textView.setTypeface
                    (textView.getTypeface(), Typeface.BOLD);
            // Inserting at index 0 makes the separator the row's first child. The bubble is then
            // laid out BELOW it by id.
            holder.rowLayout.addView(textView, 0);
            RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
            relativeParams2.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);

            holder.bubbleLayout.setLayoutParams(relativeParams2);

        }
    }

    /**
     * Each icon is fetched separately, wrapped and mutated, so its tint stays on this instance and
     * does not spread to other drawables of the same resource. API 21 and later tint through
     * DrawableCompat. Older versions use a SRC_IN color filter, which paints the tint color over
     * the icon's opaque pixels.
     */
    private void loadIcons() {
        @ColorInt int iconWhite = ColorPalette.white;
        @ColorInt int iconGreen = ColorPalette.brandCyan;
        @ColorInt int iconGray = ColorPalette.paleGrey;
        @ColorInt int iconRed = ColorPalette.red;

        // Tinted ColorPalette.red. bindStatus shows it for state 0.
        reportIcon = ContextCompat.getDrawable(context, R.drawable.siju_icon_denunciar);

        if (Build.VERSION.SDK_INT >= 21) {
            reportIcon = DrawableCompat.wrap(reportIcon);
            DrawableCompat.setTint(reportIcon.mutate(), iconRed);
        } else {
            reportIcon.mutate().setColorFilter(iconRed, PorterDuff.Mode.SRC_IN);
        }

        // Same artwork tinted paleGrey. File rows show it for attachment state 3, and for
        // attachments that have no uID and are not the user's own.
        reportIconTinted = ContextCompat.getDrawable(context, R.drawable.siju_icon_denunciar);
        if (Build.VERSION.SDK_INT >= 21) {
            reportIconTinted = DrawableCompat.wrap(reportIconTinted);
            DrawableCompat.setTint(reportIconTinted.mutate(), iconGray);
        } else {
            reportIconTinted.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }


        // File rows show this for any attachment state other than 1, 2 or 3.
        zoomIcon = ContextCompat.getDrawable(context, R.drawable.ic_zoom_in_black_24dp);

        if (Build.VERSION.SDK_INT >= 21) {
            zoomIcon = DrawableCompat.wrap(zoomIcon);
            DrawableCompat.setTint(zoomIcon.mutate(), iconGray);
        } else {
            zoomIcon.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }

        // bindStatus uses clockIcon for state 2. clockIconMine, the paleGrey copy below, is used
        // by file rows for attachment state 1.
        clockIcon = ContextCompat.getDrawable(context, R.drawable.ic_query_builder_black_24dp);
        if (Build.VERSION.SDK_INT >= 21) {
            clockIcon = DrawableCompat.wrap(clockIcon);
            DrawableCompat.setTint(clockIcon.mutate(), iconGreen);
        } else {
            clockIcon.mutate().setColorFilter(iconGreen, PorterDuff.Mode.SRC_IN);
        }

        clockIconMine = ContextCompat.getDrawable(context, R.drawable.ic_query_builder_black_24dp);
        if (Build.VERSION.SDK_INT >= 21) {
            clockIconMine = DrawableCompat.wrap(clockIconMine);
            DrawableCompat.setTint(clockIconMine.mutate(), iconGray);
        } else {
            clockIconMine.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }

        // bindStatus shows this for state 1.
        checkIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomita_100px);
        if (Build.VERSION.SDK_INT >= 21) {
            checkIcon = DrawableCompat.wrap(checkIcon);
            DrawableCompat.setTint(checkIcon.mutate(), iconGray);
        } else {
            checkIcon.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }


        doubleCheckIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomitadoble_100px);
        if (Build.VERSION.SDK_INT >= 21) {
            doubleCheckIcon = DrawableCompat.wrap(doubleCheckIcon);
            DrawableCompat.setTint(doubleCheckIcon.mutate(), iconGreen);
        } else {
            doubleCheckIcon.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }
        // This is the double-check icon that bindStatus shows, for state 4.
        doubleCheckReadIcon = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomitadoble_100px);
        if (Build.VERSION.SDK_INT >= 21) {
            doubleCheckReadIcon = DrawableCompat.wrap(doubleCheckReadIcon);
            DrawableCompat.setTint(doubleCheckReadIcon.mutate(), iconGray);
        } else {
            doubleCheckReadIcon.mutate().setColorFilter(iconGray, PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * viewType is the message's type field (see getItemViewType). LayoutBuilder receives the same
     * value, so the inflated layout holds the ids the chosen holder looks up. Types 1 and 5, and
     * any unlisted value, share MessageHolder. Types 10 and 11 share TypingHolder.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutBuilder.createMessageBubble(context, viewType);
        switch (viewType) {
            case 1:
            case 5:
                return new MessageHolder(view);
            case 2:
                return new ImageHolder(view);
            case 4:
                return new ContactHolder(view);
            case 14:
                return new FileHolder(view);
            case 15:
                return new ChipsHolder(view);
            case 9:
                return new DateHolder(view);
            case 6:
                return new AudioHolder(view);
            case 18:
                return new TextHolder(view);
            case 19:
                return new PostResultHolder(view);
            case 10:
            case 11:
                return new TypingHolder(view);
            default:
                return new MessageHolder(view);
        }
    }

    /**
     * Only the last row is checked, and lists of zero or one item are left alone. After the
     * removal, the list size equals the old last index, which is the position reported. With 6
     * items, index 5 goes and notifyItemRemoved(5) follows.
     */
    public void removeTyping() {
        if (messages != null && messages.size() > 1) {
            Message2 lastMessage = messages.get(messages.size() - 1);
            if (lastMessage != null) {
                if (lastMessage.idUnique.equals("typing")) {
                    messages.remove(messages.size() - 1);
                    notifyItemRemoved(messages.size());
                }
            }
        }
    }

    /**
     * Sends no notify call. The caller must report the removal to the RecyclerView itself, or
     * positions drift.
     */
    void removeMessageAt(int i) {
        messages.remove(i);

    }

    public void setPostListener(PostAdapter2.PostActionListener onRowClickListener) {
        this.postListener = onRowClickListener;
    }

    /**
     * bindPosition is virtual, so the subclass version runs, and each subclass version calls the
     * BaseHolder one first.
     */
    public void bindHolder(BaseHolder holder, final int position) {

        holder.bindPosition(position);

    }

    public void setActionListener(ChatActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setChipsListener(ChipAdapter.ItemClickListener chipsListener) {
        this.chipsListener = chipsListener;
    }

    /**
     * Appends a type-10 row tagged "typing" for the given sender. An "online" row at the end is
     * swapped out for it, and nothing is added if a typing row is already last. Lists of fewer
     * than two items are not touched.
     */
    public void showTyping(String email) {
        if (messages != null && messages.size() > 1) {
            // The idUnique "typing" is the tag that removeTyping and showOnline look for.
            Message2 message = new Message2(0L, false, "", email, 0, 10, 0L, "", "typing", 0, 0, 0L, false);
            Message2 lastMessage = messages.get(messages.size() - 1);
            if (lastMessage != null) {
                boolean remove = false;
                boolean mustWait = false;
                if (lastMessage.idUnique.equals("online")) {
                    remove = true;
                }
                if (lastMessage.idUnique.equals("typing")) {
                    mustWait = true;
                }
                if (remove) {
                    messages.remove(messages.size() - 1);
                    notifyItemRemoved(messages.size());
                }


                if (!mustWait) {
                    messages.add(message);
                    notifyItemInserted(messages.size() - 1);
                    // BaseHolder gives only the last row extra bottom padding, so the former last
                    // row is rebound to lose it. Growing from 5 to 6 items rebinds index 4.
                    notifyItemChanged(Math.max(0, messages.size() - 2));
                }
            }


        }


    }

    /**
     * Inserts the type-15 row only when no options row is marked as shown. The chip fields are set
     * first because ChipsHolder reads them when it binds. The listener is cleared, so this row has
     * no back button.
     */
    public void showOptions(List<com.pchmn.materialchips.model.ChipInterface> options, String chipsLabel) {
        if (messages != null) {
            if (!optionsShown) {
                optionsShown = true;
                this.chipsTitle = chipsLabel;
                this.chipUsers = options;
                chipsClickListener = null;
                Message2 message = new Message2(0L, false, "", "", 0, 15, 0L, "", "options", 1, 1, 0L, false);
                messages.add(message);
                notifyItemInserted(messages.size() - 1);

            }
        }
    }

    /**
     * While an options row is shown, the new one overwrites the last item instead of being
     * appended, so the last item must be the row to replace. An empty list would make the set call
     * throw.
     */
    public void showOptionsWithClick(List<com.pchmn.materialchips.model.ChipInterface> options, String chipsLabel, OnClickListener onClickListener) {
        if (messages != null) {
            // The old flag is captured before being set, because it decides between overwriting
            // and appending.
            final boolean replace = optionsShown;
            optionsShown = true;
            this.chipsTitle = chipsLabel;
            this.chipUsers = options;
            this.chipsClickListener = onClickListener;
            Message2 message = new Message2(0L, false, "", "", 0, 15, 0L, "", "options", 1, 1, 0L, false);
            if (replace) {
                messages.set(messages.size() - 1, message);
                notifyItemChanged(messages.size() - 1);
            } else {
                messages.add(message);
                notifyItemInserted(messages.size() - 1);
            }
        }
    }

    /**
     * Mirrors removeTyping for the "online" tag, with the same guard for short lists.
     */
    public void removeOnline() {
        if (messages != null && messages.size() > 1) {
            Message2 lastMessage = messages.get(messages.size() - 1);
            if (lastMessage != null) {
                if (lastMessage.idUnique.equals("online")) {
                    messages.remove(messages.size() - 1);
                    notifyItemRemoved(messages.size());
                }
            }
        }
    }

    /**
     * Appends a type-11 row tagged "online". A typing row or an online row already at the end
     * blocks the append, so typing takes precedence over online.
     */
    public void showOnline(String email) {
        if (messages != null && messages.size() > 1) {
            Message2 message = new Message2(0L, false, "", email, 0, 11, 0L, "", "online", 0, 0, 0L, false);
            Message2 lastMessage = messages.get(messages.size() - 1);
            if (lastMessage != null) {
                boolean remove = false;
                boolean mustWait = false;

                if (lastMessage.idUnique.equals("online")) {
                    mustWait = true;
                }
                if (lastMessage.idUnique.equals("typing")) {
                    remove = true;
                }

                if (!mustWait && !remove) {
                    messages.add(message);
                    notifyItemInserted(messages.size() - 1);
                    notifyItemChanged(Math.max(0, messages.size() - 2));
                }
            }


        }


    }

    /**
     * Linear search of the conversation's contacts by exact email match; the first match wins.
     * With no match, the lookup goes to Contact.getUserByEmail. Each call writes the email to the
     * debug log.
     */
    Contact findUser(String senderId) {
        Log.d("getUserInRoomByEmail", senderId);
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).email.equals(senderId)) {
                Log.d("user", users.get(i).name);
                return users.get(i);
            }
        }
        return Contact.getUserByEmail(senderId);
    }

    /**
     * Resets the chip settings and the flag, then removes rows tagged "options" and reports each
     * removal at its index. When optionsShown is already false, nothing happens, even if such a
     * row is present.
     */
    public void clearOptions() {
        if (messages != null) {
            if (optionsShown) {
                chipsTitle = "";
                optionsShown = false;
                chipsClickListener = null;
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).idUnique.equals("options")) {
                        messages.remove(i);
                        notifyItemRemoved(i);
                    }
                }
            }
        }
    }

    /**
     * Callers append non-breaking-space entities to the result and pass it to Html.fromHtml.
     */
    public String wrapCData(String str) {
        return "<![CDATA[" + str + "]]>";
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The base implementation returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The row's view type is the message's own type value, which createHolder switches on.
        return messages.get(position).type;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every branch of createHolder returns a BaseHolder subclass, so the cast holds for
        // holders this adapter created.
        bindHolder((BaseHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Callbacks receive the message and the position captured when the row was bound. That
     * position is not refreshed, when rows are inserted or removed before it, until the row is
     * bound again.
     */
    public interface ChatActionListener {
        void onDownloadClick(Message2 message, int position);

        void onShareClick(Message2 message, int position);

        void onMessageClick(Message2 message, int position);

        void onMessageLongClick(Message2 message, int position);

        /**
         * Fired on every bind of position 0, which can happen many times as the list scrolls or
         * refreshes.
         */
        void onFirstItemBound();


    }

    /**
     * Holds the views that every row layout shares, and applies the layout common to all message
     * types before a subclass fills in its own content.
     */
    public class BaseHolder
            extends RecyclerView.ViewHolder {
        final RelativeLayout iconContainer;
        final RelativeLayout rowLayout;
        final RelativeLayout bubbleLayout;
        final TextView dateView;
        final ImageView statusIcon;

        private BaseHolder(View itemView) {
            super(itemView);
            iconContainer = itemView.findViewById(R.id.icon_front);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_container);
            bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.rl_content);
            dateView = (TextView) itemView.findViewById(R.id.message_date);
            statusIcon = (ImageView) itemView.findViewById(R.id.confirm_send);

        }

        /**
         * Direction and spacing are decided here. Incoming bubbles sit after the avatar column,
         * own bubbles drop that rule, and the last row gets extra bottom padding.
         */
        public void bindPosition(final int position) {
            final Message2 message = messages.get(position);

            final RelativeLayout.LayoutParams firstContainerParams = (RelativeLayout.LayoutParams) iconContainer.getLayoutParams();
            final RelativeLayout.LayoutParams secondParams = (RelativeLayout.LayoutParams) bubbleLayout.getLayoutParams();
            secondParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (!StorageUtils.isMine(message)) {

                secondParams.addRule(RelativeLayout.END_OF, R.id.icon_front);
            } else {

                // Holders are recycled. Without removing the rule, an own message bound into a
                // view that last showed an incoming one would keep the incoming alignment.
                secondParams.removeRule(RelativeLayout.END_OF);
            }
            // 2dp bottom margin, which is 6 px at density 3.0.
            secondParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
            bubbleLayout.setLayoutParams(secondParams);

            final int convertedPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
            // The options row is exempt from the last-row padding of 15dp, which is 30 px at
            // density 2.0.
            if (position == messages.size() - 1 && message.type != 15) {
                bubbleLayout.setPadding(0, 0, 0, convertedPadding);
                iconContainer.setPadding(0, 0, 0, convertedPadding);
            } else {
                bubbleLayout.setPadding(0, 0, 0, 0);
                iconContainer.setPadding(0, 0, 0, 0);
            }

            // Consecutive text messages (types 1 and 5) from the same person collapse the avatar.
            // The row treated as first is exempt: index 0 when the first list entry has no room,
            // index 1 when it has one. Example: with a room at index 0 and two messages from one
            // sender at 1 and 2, row 1 keeps its avatar and row 2 collapses it.
            if (((messages.get(0).getRoom() == null && position != 0)
                    || (messages.get(0).getRoom() != null && position != 1))
                    && Message2.isMessageSamePerson(message, messages.get(Math.max(0, position - 1))) &&
                    (message.type == 1 || message.type == 5)) {
                iconContainer.setVisibility(View.INVISIBLE);
                // INVISIBLE with zero height removes the column's vertical space while the view
                // stays in the layout, so bubble rules that point at it keep working.
                firstContainerParams.height = 0;

            } else {
                iconContainer.setVisibility(View.VISIBLE);
                firstContainerParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            iconContainer.setLayoutParams(firstContainerParams);

            // For incoming messages, the container is made visible again here, after the check
            // above. The zero height set there still stands.
            if (!StorageUtils.isMine(message)) {

                iconContainer.setVisibility(View.VISIBLE);
                if (message.getRoom() == null) {
                    // A direct chat (no room) always draws the first contact, so users must not be
                    // empty. Type-19 rows pass a fixed address instead of the contact's email.
                    final AvatarBuilder avatarBuilder = new AvatarBuilder(context, users.get(0).avatar, users.get(0).color_code,
                            users.get(0).name,
                            AvatarBuilder.AvatarSize.SMALL, (message.type != 19 ? users.get(0).email : "post.requests@bot.example"), iconContainer, ColorPalette.smoke, false, null);
                } else {
                    // Room messages look up the sender by email on each bind.
                    final Contact user = findUser(message.email);
                    Log.d("user", message.email + " " + user.name);
                    final AvatarBuilder avatarBuilder = new AvatarBuilder(context, user.avatar, user.color_code,
                            user.name,
                            AvatarBuilder.AvatarSize.SMALL,
                            (message.type != 19 ? user.email : "post.requests@bot.example"), iconContainer,
                            ColorPalette.smoke, false, null);
                }


            } else {
                // Own rows hide the avatar column but still hand the session's avatar data and the
                // container to AvatarBuilder.
                iconContainer.setVisibility(View.GONE);
                final AvatarBuilder avatarBuilder = new AvatarBuilder(context, session.getAvatar(), session.getColor(),
                        session.getDisplayName(), AvatarBuilder.AvatarSize.SMALL, session.getEmail(),
                        iconContainer, ColorPalette.smoke, false, null);
            }

            // The ico_avatar child, when the container has one, is then hidden.
            final View viewById = iconContainer.findViewById(R.id.ico_avatar);
            if (viewById != null) {
                viewById.setVisibility(View.INVISIBLE);
            }
            if (position == 0) {
                if (actionListener != null) {
                    actionListener.onFirstItemBound();
                }
            }
        }
    }

    /**
     * Binds type-18 rows: a colored card with plain or HTML-spaced text, a status icon and click
     * callbacks.
     */
    public class TextHolder
            extends BaseHolder {
        final EmojiTextView messageText;
        final CardView bubbleCard;

        public TextHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.txtMessage);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);

        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);


            final int convertedPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            final int messagePadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            final int messagePadding2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();
            // 5dp left and right, 2dp top and bottom.
            bubbleLayoutParams.setMargins(messagePadding, messagePadding2, messagePadding,
                    messagePadding2);

            // The START_OF rule is removed for incoming rows, so a recycled view does not keep the
            // own-message anchor to the status icon.
            if (!StorageUtils.isMine(message)) {
                bubbleLayoutParams.removeRule(RelativeLayout.START_OF);
            } else {
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            }
            bubbleCard.setLayoutParams(bubbleLayoutParams);
            bubbleCard.setCardBackgroundColor(messageColor(message));
            bindTimeLabel(this, message, position);

            messageText.setVisibility(View.VISIBLE);

            // With time labels on, the text is wrapped and followed by a run of non-breaking
            // spaces, leaving blank room at the end of the last line. With them off, the raw text
            // is shown and no HTML is parsed.
            messageText.setText(showDateTime ?
                    Html.fromHtml(wrapCData(message.getMessage()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; ") :
                    message.getMessage());


            messageText.setTextColor(!(StorageUtils.isMine(message)) ?
                    ColorPalette.white : ContextCompat.getColor(context, R.color.gray_active_icon));

            final int pxForRightSpace = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            // 58dp minimum width, which is 116 px at density 2.0. Even a one-character message
            // keeps at least that width.
            messageText.setMinWidth(pxForRightSpace);


            // Listeners are set again on every bind, so they close over the current message and
            // position.
            bubbleCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageClick(message, position);

                    }
                }
            });
            bubbleCard.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    // Haptic feedback fires even when no listener is attached. Returning true
                    // consumes the long press, so no click follows it.
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });

            bindStatus(this, message);


        }

    }

    /**
     * Binds the type-15 options row from the adapter-wide chip title, chip list and optional back
     * listener, building a new horizontal ChipAdapter each time.
     */
    public class ChipsHolder
            extends BaseHolder {
        final RecyclerView chipsRecycler;
        final TextView titleText;
        final ImageButton backButton;
        ChipAdapter chipsAdapter;

        public ChipsHolder(View itemView) {
            super(itemView);
            chipsRecycler = (RecyclerView) itemView.findViewById(R.id.chips_recycler);
            titleText = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            backButton = itemView.findViewById(R.id.back);

        }

        @Override
        public void bindPosition(int position) {
            super.bindPosition(position);
            // chipsTitle is read from the adapter at bind time, so it reflects the last
            // showOptions call rather than anything in this message.
            titleText.setText(chipsTitle);
            CalligraphyUtils.applyFontToTextView(context, titleText, "fonts/MyriadPro-LightSemiCnIt.otf");
            titleText.setTextColor(ColorPalette.white);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            final int convertedPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 13, context.getResources().getDisplayMetrics());
            titleText.setPadding(0, convertedPadding, 0, convertedPadding);

            final int messagePadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            backButton.setBackgroundResource(R.drawable.oval_btn_selector);
            backButton.setPadding(messagePadding, messagePadding, messagePadding, messagePadding);
            backButton.setImageResource(R.drawable.ic_siju_icon_flechalante_300px);
            // The back button appears only when showOptionsWithClick supplied a listener. Setting
            // null on the other branch keeps a recycled row from holding an old listener.
            if (chipsClickListener == null) {
                backButton.setVisibility(View.GONE);
                backButton.setOnClickListener(null);
            } else {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(chipsClickListener);

            }

            // A fresh ChipAdapter on every bind. Orientation 0 is LinearLayoutManager.HORIZONTAL.
            chipsAdapter = new ChipAdapter(context, chipUsers);

            chipsRecycler.setLayoutManager(new LinearLayoutManager(context,
                    0, false));
            chipsRecycler.setAdapter(chipsAdapter);
            chipsAdapter.setListener(chipsListener);
            // Options rows never show an avatar, and the whole row takes the hotPink background.
            iconContainer.setVisibility(View.GONE);
            rowLayout.setBackgroundColor(ColorPalette.hotPink);
        }
    }

    /**
     * Binds text rows of types 1 and 5, and of any unknown type. Type 1 gets more spacing and may
     * show a translation. The text then goes through the same optional HTML spacing as other rows.
     */
    public class MessageHolder
            extends BaseHolder {
        final EmojiTextView messageText;
        final ImageView translateIcon;
        final CardView bubbleCard;
        final boolean isOwn;


        public MessageHolder(View itemView) {
            super(itemView);
            isOwn = false;
            messageText = itemView.findViewById(R.id.txtMessage);
            translateIcon = itemView.findViewById(R.id.iv_translate);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);

        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            final int messagePadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
            final int messagePadding2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            final int messagePadding3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

            final int messagePadding4 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

            final int messagePadding5 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());


            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();

            // Type 1 uses 2dp top and bottom margins; every other type uses 1dp. Both sides are
            // 5dp.
            bubbleLayoutParams.setMargins(messagePadding3, message.type == 1 ? messagePadding4 : messagePadding5,
                    messagePadding3, message.type != 1 ? messagePadding5 : messagePadding4);

            if (!StorageUtils.isMine(message)) {
                bubbleLayoutParams.removeRule(RelativeLayout.START_OF);
            } else {
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            }
            bubbleCard.setLayoutParams(bubbleLayoutParams);
            // Inner padding is 6dp all round for type 1. For other types, top and bottom drop to
            // 2dp.
            bubbleCard.setPadding(messagePadding,
                    message.type == 1 ? messagePadding : messagePadding2,
                    messagePadding,
                    message.type == 1 ? messagePadding : messagePadding2);
            bubbleCard.setCardBackgroundColor(messageColor(message));
            bindTimeLabel(this, message, position);
            messageText.setVisibility(View.VISIBLE);

            // Only type 1 looks at the translation fields. The text set here is read back further
            // down.
            if (message.type == 1) {
                showTranslation(message);
            } else {
                messageText.setText(message.getMessage());
            }
            // Incoming text contrast is judged against defaultColor. Own text uses the active-icon
            // gray.
            messageText.setTextColor(!(StorageUtils.isMine(message)) ?
                    (BitmapUtils.isDarkColor(defaultColor) ? ColorPalette.white :
                            ContextCompat.getColor(context, R.color.cardview_dark_background)) :
                    ContextCompat.getColor(context, R.color.gray_active_icon));

            // Reads back whichever text was just set, original or translated, so both get the same
            // treatment. toString drops any spans the earlier text carried.
            messageText.setText(showDateTime ?
                    Html.fromHtml(wrapCData(messageText.getText().toString()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; ") :
                    messageText.getText().toString());


            final int pxForRightSpace = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            messageText.setMinWidth(pxForRightSpace);


            bubbleCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageClick(message, position);

                    }
                }
            });
            bubbleCard.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    return true;
                }
            });

            bindStatus(this, message);

        }

        /**
         * A null messageT hides the icon and shows the original text. PENDING_STATUS shows the
         * original text with a half-transparent icon on circle_dark. Any other value shows the
         * translation on the background that iconFor returns for the message's language.
         */
        void showTranslation(Message2 message) {
            if (message.messageT != null) {
                // iconFor maps the message language to a drawable id, which becomes the icon's
                // background.
                int shortLang = TranslationLanguages.iconFor(message.language);
                translateIcon.setVisibility(View.VISIBLE);

                if (message.messageT.equals(TranslationLanguages.PENDING_STATUS)) {
                    messageText.setText(message.getMessage());
                    translateIcon.setAlpha(0.5F);
                    translateIcon.setImageResource(R.drawable.ic_translate_white_24dp);
                    // While the translation is pending, the language background is replaced by the
                    // dark circle.
                    shortLang = R.drawable.circle_dark;

                } else {
                    messageText.setText(message.messageT);
                    translateIcon.setAlpha(1.0F);

                }
                translateIcon.setBackgroundResource(shortLang);
            } else {
                translateIcon.setVisibility(View.GONE);
                messageText.setText(message.getMessage());

            }
        }

    }

    /**
     * Binds type-2 image rows. The picture loads through Glide, a tap opens it in an external
     * viewer, and a side button reports share or download to the listener.
     */
    public class ImageHolder
            extends BaseHolder {
        final SquareImageView imageView;
        final TextView dateText;
        final ImageView statusIcon2;
        final CardView bubbleCard;
        final LinearLayout optionsLayout;
        final ImageButton shareButton;

        public ImageHolder(View itemView) {
            super(itemView);

            imageView = (SquareImageView) itemView.findViewById(R.id.imageAttach);
            dateText = itemView.findViewById(R.id.message_date);
            statusIcon2 = itemView.findViewById(R.id.confirm_send);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);
            optionsLayout = (LinearLayout) itemView.findViewById(R.id.share_options);
            shareButton = itemView.findViewById(R.id.share_or_download_image);

        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            final int messagePadding3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();

            bubbleLayoutParams.setMargins(messagePadding3, 0, messagePadding3, 0);

            // Incoming bubbles sit between the avatar and the options column. Own bubbles sit
            // between the options column and the status icon. The options column moves to the
            // opposite edge in each case.
            if (!StorageUtils.isMine(message)) {
                bubbleLayoutParams.addRule(RelativeLayout.END_OF, R.id.icon_front);
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.share_options);
            } else {
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);
                bubbleLayoutParams.addRule(RelativeLayout.END_OF, R.id.share_options);

            }

            RelativeLayout.LayoutParams optionsLayoutParams = (RelativeLayout.LayoutParams) optionsLayout.getLayoutParams();

            // The ALIGN_PARENT rule for the other side is removed first, so a recycled row does
            // not end up with both.
            if (StorageUtils.isMine(message)) {
                optionsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                optionsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            } else {
                optionsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                optionsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            optionsLayout.setLayoutParams(optionsLayoutParams);


            // Incomplete attachments show the download arrow and others the send arrow. Either
            // way, the click goes to onShareClick.
            shareButton.setImageResource(message.isIncomplete ? R.drawable.ic_siju_icon_flechadownload : R.drawable.ic_siju_icon_correo_flechaenviar_100px);
            if (!StorageUtils.isMine(message)) {
                iconContainer.setVisibility(View.VISIBLE);
            } else {
                iconContainer.setVisibility(View.GONE);
            }
            bubbleCard.setLayoutParams(bubbleLayoutParams);
            bindTimeLabel(this, message, position);

            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onShareClick(message, position);
                    }
                }
            });
            // Glide.clear cancels any request still loading into this recycled view, so an earlier
            // message's picture cannot arrive after the new one starts.
            Glide.clear(imageView);
            imageView.setImageDrawable((Drawable) null);
            imageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    return true;
                }
            });
            imageView.layout(0, 0, 0, 0);
            if (message.attachmentPath != null) {

                Glide.with(context).load(message.attachmentPath).fitCenter().error(R.drawable.ic_image_black_24dp).into(imageView);


                // The File is created once per bind and reused by the tap handler to build the
                // content URI.
                final File file = new File(message.attachmentPath);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opening needs READ_EXTERNAL_STORAGE at the moment of the tap. Without
                        // it, only a toast is shown.
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            if (message.attachmentPath == null || message.attachmentPath.isEmpty()) {
                                Toast.makeText(context, "Debes descargar esta imagen", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    final Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);

                                    final Uri uri;
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

                                    } else {
                                        uri = Uri.parse("file://" + message.attachmentPath);
                                    }
                                    intent.setDataAndType(uri, "image/*");
                                    context.startActivity(intent);

                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
                                } catch (NullPointerException NPE) {
                                    Toast.makeText(context, "No se encuentra la imagen", Toast.LENGTH_SHORT).show();

                                }
                            }
                        } else {
                            Toast.makeText(context, "SIJÚ no tiene permiso de Almacenamiento.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                String fileSize = StorageUtils.formatFileSize(file.length());
                String size = context.getString(R.string.size);


            } else {
                // Without a path, the image view is left empty.
                Glide.clear(imageView);
                imageView.setImageDrawable((Drawable) null);
            }

            // Taps and long presses on the row go to the listener. Taps on the image itself open
            // the viewer instead.
            rowLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageClick(message, position);

                    }
                }
            });
            rowLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });

            bindStatus(this, message);

        }

    }

    /**
     * Binds type-19 rows: a text card above a horizontal list of the posts that PostMailSender
     * reads for this message.
     */
    public class PostResultHolder
            extends BaseHolder {
        final RecyclerView resultsRecycler;
        PostAdapter2 resultsAdapter;
        RelativeLayout contentLayout;
        CardView bubbleCard;
        TextView messageText;
        final RelativeLayout cardLayout;

        public PostResultHolder(View itemView) {
            super(itemView);
            resultsRecycler = (RecyclerView) itemView.findViewById(R.id.result_post_recycler);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_content);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);
            messageText = itemView.findViewById(R.id.txtMessage);
            cardLayout = itemView.findViewById(R.id.rl_card);

        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            final int convertedPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 78, context.getResources().getDisplayMetrics());

            final int convertedPadding2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

            final RelativeLayout.LayoutParams layoutCardParams = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
            // The card follows the time separator and sits at the bottom of the row, with a 10dp
            // top margin.
            layoutCardParams.addRule(RelativeLayout.BELOW, R.id.time_separator_chat);
            layoutCardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutCardParams.setMargins(0, convertedPadding2, 0, 0);
            cardLayout.setLayoutParams(layoutCardParams);

            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();
            // 78dp start margin, which is 156 px at density 2.0.
            bubbleLayoutParams.setMargins(convertedPadding, 0, 0,
                    0);
            bubbleCard.setLayoutParams(bubbleLayoutParams);
            bubbleCard.setCardBackgroundColor(messageColor(message));
            bindTimeLabel(this, message, position);
            final int convertedPadding3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            PostMailSender emailManager = PostMailSender.getInstance(context);

            // Posts are read on every bind, on the thread doing the binding.
            List posts = emailManager.readPostsFromFile(message);
            // Copied into a new list, so the null appended below does not touch the list the
            // reader returned.
            List postsToAdd = new ArrayList<>(posts);
            // There are three outcomes. No posts hides the list and shows a fixed text. Posts with
            // an empty valueJson show the message's own text. Posts with a non-empty valueJson
            // show a fixed text and get one null entry appended for PostAdapter2. Once posts
            // exist, valueJson must be non-null.
            if (postsToAdd.size() == 0) {
                messageText.setText(showDateTime ?
                        Html.fromHtml(wrapCData("No he encontrado ningún resultado") +
                                " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;") :
                        "No he encontrado ningún resultado");
                resultsRecycler.setVisibility(View.GONE);

            } else if (message.valueJson.isEmpty()) {
                resultsRecycler.setVisibility(View.VISIBLE);
                messageText.setText(showDateTime ?
                        Html.fromHtml(wrapCData(message.getMessage()) + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;") :
                        message.getMessage());
            } else {
                postsToAdd.add(null);
                resultsRecycler.setVisibility(View.VISIBLE);
                messageText.setText(showDateTime ?
                        Html.fromHtml(wrapCData("He encontrado estos resultados") + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;") :
                        "He encontrado estos resultados");
            }
            messageText.setVisibility(View.VISIBLE);
            messageText.setTextColor(!(StorageUtils.isMine(message)) ? ColorPalette.white : ContextCompat.getColor(context, R.color.gray_active_icon));


            final int pxForRightSpace = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 58, context.getResources().getDisplayMetrics());
            messageText.setMinWidth(pxForRightSpace);


            // A fresh PostAdapter2 on every bind receives the list, the message and its valueJson,
            // and then the adapter-wide post listener.
            resultsAdapter = new PostAdapter2(context, postsToAdd, message, message.valueJson);
            resultsRecycler.setLayoutManager(new LinearLayoutManager(context,
                    0, false));
            resultsRecycler.setAdapter(resultsAdapter);
            resultsAdapter.setListener(postListener);


            // Only long presses are handled on this row.
            contentLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    return true;
                }
            });

        }

    }

    /**
     * Shared by types 10 and 11. Type 10 shows the animated indicator on a card colored for the
     * sender's address. Type 11 hides both, leaving only what BaseHolder set up.
     */
    public class TypingHolder
            extends BaseHolder {
        final AVLoadingIndicatorView typingIndicator;
        final CardView bubbleCard;

        public TypingHolder(View itemView) {
            super(itemView);
            typingIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.ind_IsTyping);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);

        }

        @Override
        public void bindPosition(int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);
            if (message.type == 10) {
                typingIndicator.show();

                bubbleCard.setVisibility(View.VISIBLE);
                bubbleCard.setCardBackgroundColor(colorProvider.getColorForAddress(message.email));

            } else {
                typingIndicator.hide();
                bubbleCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds type-9 rows. It shows the message text and hides the avatar, time and status. Neither
     * the date separator nor bindStatus runs for this type.
     */
    public class DateHolder
            extends BaseHolder {

        final TextView messageText;
        final TextView dateText;
        final ImageView statusIcon3;

        public DateHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.txtMessage);
            dateText = itemView.findViewById(R.id.message_date);
            statusIcon3 = itemView.findViewById(R.id.confirm_send);

        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);

            final Message2 message = messages.get(position);

            messageText.setText(message.getMessage());
            iconContainer.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            statusIcon3.setVisibility(View.GONE);

        }

    }

    /**
     * Binds type-4 rows: a letter icon and a name taken from the message text, plus a button that
     * opens the attached file as a vCard.
     */
    public class ContactHolder
            extends BaseHolder {
        final TextView nameText;
        final ImageButton addButton;
        final MaterialLetterIcon avatarView;
        final LinearLayout contentLayout;

        public ContactHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.contact_name_vcard);
            addButton = (ImageButton) itemView.findViewById(R.id.add_button);
            avatarView = (MaterialLetterIcon) itemView.findViewById(R.id.avatar_contact_send);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content);

        }

        @Override
        public void bindPosition(int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            final int messagePadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

            final RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

            // Incoming rows anchor after the avatar; own rows anchor before the status icon.
            contentLayoutParams.setMargins(messagePadding, 0, messagePadding, 0);
            if (!StorageUtils.isMine(message)) {
                contentLayoutParams.addRule(RelativeLayout.END_OF, R.id.icon_front);
            } else {
                contentLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            }
            contentLayout.setLayoutParams(contentLayoutParams);


            // The icon shows one initial taken from the message text, at letter size 18.
            avatarView.setShapeType(1);
            avatarView.setShapeColor(ColorPalette.primaryBlue);
            avatarView.setLetter(message.getMessage());
            avatarView.setInitialsNumber(1);
            avatarView.setInitials(true);
            avatarView.setLetterSize(18);
            nameText.setText(message.getMessage());
            bindTimeLabel(this, message, position);
            // Set after bindTimeLabel, so this fixed color replaces the one chosen there.
            dateView.setTextColor(ColorPalette.iron);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {

                    try {
                        // new File(null) throws NullPointerException, so a missing attachment path
                        // lands in the second catch and shows a toast.
                        final File file = new File(message.attachmentPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri vcard_uri;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            vcard_uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

                        } else {
                            vcard_uri = Uri.parse("file://"+ message.attachmentPath);
                        }
                        intent.setDataAndType(vcard_uri, "text/x-vcard");
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No se encontro una app para abrir este archivo", Toast.LENGTH_SHORT).show();
                    } catch (NullPointerException NPE) {
                        Toast.makeText(context, "No se encuentra el archivo", Toast.LENGTH_SHORT).show();

                    }

                }
            });
            rowLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });


            bindStatus(this, message);

        }
    }

    /**
     * Binds type-14 rows: file name, size, type icon, and a button whose icon follows the
     * attachment's state. The button reports download clicks to the listener.
     */
    public class FileHolder
            extends BaseHolder {
        final TextView titleText;
        final TextView subtitleText;
        final ImageView fileIcon;
        final ImageView downloadButton;
        final CardView bubbleCard;
        Drawable downloadIcon;


        public FileHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            subtitleText = (TextView) itemView.findViewById(R.id.sub_sub_title);
            fileIcon = (ImageView) itemView.findViewById(R.id.fileIcon);
            downloadButton = (ImageView) itemView.findViewById(R.id.download);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);
        }

        /**
         * Loads a new drawable on every bind: the plain arrow for incoming messages and the _blue
         * variant for own messages.
         */
        private void loadDownloadIcon(Message2 msg) {
            downloadIcon = ContextCompat.getDrawable(context, !StorageUtils.isMine(msg) ?
                    R.drawable.ic_siju_icon_flechadownload : R.drawable.ic_siju_icon_flechadownload_blue);


        }

        @Override
        public void bindPosition(int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            loadDownloadIcon(message);

            final int messagePadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            final int messagePadding2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();
            bubbleLayoutParams.setMargins(messagePadding2, messagePadding, messagePadding2,
                    messagePadding);

            if (!StorageUtils.isMine(message)) {
                bubbleLayoutParams.addRule(RelativeLayout.END_OF, R.id.icon_front);
            } else {
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);

            }

            bubbleCard.setLayoutParams(bubbleLayoutParams);
            bubbleCard.setCardBackgroundColor(messageColor(message));
            bindTimeLabel(this, message, position);

            fileIcon.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            // This icon is only a default; the state switch below overwrites it.
            downloadButton.setImageDrawable(downloadIcon);

            // The icon is chosen from the attachment name through AttachmentIcons.
            int extensionInt = AttachmentIcons.getIconForMimeType(AttachmentIcons.getIconType(message.attachmentName));
            final String size = context.getString(R.string.size);
            // A null size shows a fixed fallback text instead of a formatted size.
            final String fileSize = message.size != null ? StorageUtils.formatFileSize(message.size.longValue()) : "Desconocido";

            if (!StorageUtils.isMine(message)) {
                titleText.setTextColor(ColorPalette.white);
                subtitleText.setTextColor(ColorPalette.white);
            } else {
                titleText.setTextColor(ColorPalette.ash);
                subtitleText.setTextColor(ColorPalette.ash);
            }
            fileIcon.setImageResource(extensionInt);
            subtitleText.setText(size + " " + fileSize);
            titleText.setText(message.attachmentName);
            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onDownloadClick(message, position);
                    }
                }
            });

            // With a uID, or for own messages: state 3 shows reportIconTinted, 1 shows
            // clockIconMine, 2 shows the download arrow, and anything else shows zoomIcon. Without
            // either, reportIconTinted is shown.
            if (message.uID != null || message.isMe) {
                switch (message.attachmentState) {
                    case 3:
                        downloadButton.setImageDrawable(reportIconTinted);
                        break;
                    case 1:
                        downloadButton.setImageDrawable(clockIconMine);
                        break;
                    case 2:
                        downloadButton.setImageDrawable(downloadIcon);
                        break;
                    default:
                        downloadButton.setImageDrawable(zoomIcon);
                        break;
                }

            } else {
                downloadButton.setImageDrawable(reportIconTinted);
            }
            bubbleCard.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actionListener != null) {
                        actionListener.onMessageLongClick(message, position);

                    }
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });


        }
    }

    /**
     * Binds type-6 voice rows. Each holder owns at most one MediaPlayer and one ProgressTicker
     * thread. togglePlayback starts or tears down both, the seek bar restarts playback at a
     * dragged percentage, and detaching the row stops playback.
     */
    public class AudioHolder
            extends BaseHolder {
        private final SeekBar seekBar;
        private final ImageButton playButton;
        private final Chronometer timer;
        private Drawable playIcon;
        private Drawable pauseIcon;
        final CardView bubbleCard;
        private MediaPlayer player;
        private ProgressTicker progressTicker;
        /**
         * ColorPalette.white for incoming rows and ColorPalette.brandCyan for own rows, applied to
         * the timer text and the seek bar.
         */
        private int tintColor;


        public AudioHolder(View itemView) {
            super(itemView);
            seekBar = (SeekBar) itemView.findViewById(R.id.seekBar);
            timer = itemView.findViewById(R.id.chronoPlay);
            playButton = itemView.findViewById(R.id.playPause);
            bubbleCard = (CardView) itemView.findViewById(R.id.cardView);
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // With a player present, togglePlayback takes its stop branch, which never
                    // reads the message, so null is passed.
                    if (player != null) {
                        togglePlayback(0, null);
                    }
                }
            });

        }

        /**
         * Whole minutes, then remaining seconds, both zero-padded to two digits. 125000 ms gives 2
         * minutes and 125 - 120 = 5 seconds, so 02:05. Minutes are not capped at 59: 3900000 ms
         * gives 65:00.
         */
        private String formatDuration(long millis) {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }

        /**
         * Failures are swallowed. If opening the source throws, the default 00:00 is returned. If
         * parsing the extracted value fails, that raw value is returned, which may be null. The
         * retriever is released in every case.
         */
        private String readDuration(String path) {
            String duration = "00:00";
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return formatDuration(Long.parseLong(duration));
            } catch (Exception e) {
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                }
            }
            return duration;
        }

        /**
         * Runs when the player reports it is prepared. The seek bar max becomes the duration in
         * milliseconds. A non-zero progress is a percentage from a drag and is turned into a
         * position. Example: duration 60000 and progress 25 give 15000 ms, and the chronometer
         * base moves 15000 ms back so it shows 00:15.
         */
        private void startPlayback(int progress, MediaPlayer mp) {
            seekBar.setMax(mp.getDuration());
            if (progress != 0) {
                double oneProgress = (double) seekBar.getMax() * progress / 100.0;
                player.seekTo((int) oneProgress);
                timer.setBase((long) (SystemClock.elapsedRealtime() - oneProgress));
            }
        }

        /**
         * With no player, it creates one, plays the attachment, starts the chronometer and a
         * ticker thread, and resets everything when playback completes. With a player, it stops
         * the ticker, resets the seek bar and chronometer, and releases the player. So a tap while
         * playing stops rather than pauses, and the next tap starts from the beginning.
         */
        private void togglePlayback(int progress, Message2 message) {
            if (player == null) {
                player = new MediaPlayer();

                try {
                    player.setOnPreparedListener(mp -> startPlayback(progress, mp));

                    if (message.attachmentPath != null) {
                        playButton.setBackground(pauseIcon);

                        player.setDataSource(message.attachmentPath);
                        // prepare is synchronous and blocks the calling thread until the file is
                        // ready.
                        player.prepare();
                        player.start();
                        timer.setBase(SystemClock.elapsedRealtime());
                        timer.start();

                        progressTicker = new ProgressTicker();
                        // The ticker runs on its own thread and polls until stop is called.
                        new Thread(progressTicker).start();

                        // On completion, the same teardown as the stop branch runs, plus restoring
                        // the play icon. player is set to null, so the next tap starts a new
                        // player.
                        player.setOnCompletionListener(mp -> {
                            progressTicker.stop();

                            seekBar.setProgress(0);

                            player.stop();
                            player.release();
                            player = null;

                            timer.stop();
                            timer.setBase(SystemClock.elapsedRealtime());

                            playButton.setBackground(playIcon);
                        });
                    }
                } catch (IOException e) {
                    // On a read failure, the half-built player is released and the play icon
                    // restored.
                    e.printStackTrace();
                    player.release();
                    player = null;
                    playButton.setBackground(playIcon);
                }
            } else {
                if (progressTicker != null) {
                    progressTicker.stop();
                }
                progressTicker = null;

                seekBar.setProgress(0);

                player.stop();
                player.release();
                player = null;

                timer.stop();
                timer.setBase(SystemClock.elapsedRealtime());
            }
        }

        /**
         * Incoming rows use white icons and own rows blue ones, reloaded on every bind.
         */
        private void loadIcons(Message2 message) {
            if (!StorageUtils.isMine(message)) {
                pauseIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp);
                playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_white_24dp);
            } else {
                pauseIcon = ContextCompat.getDrawable(context, R.drawable.ic_pause_blue_24dp);
                playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_blue_24dp);
            }


        }

        @Override
        public void bindPosition(final int position) {
            super.bindPosition(position);
            final Message2 message = messages.get(position);

            // A recycled holder may still be playing the audio of the message it showed before, so
            // that playback is stopped before rebinding.
            if (player != null) {
                togglePlayback(0, message);
            }

            loadIcons(message);

            final int paddingAll2 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

            String path = message.attachmentPath;

            final int messagePadding3 = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            final RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) bubbleCard.getLayoutParams();

            bubbleLayoutParams.setMargins(messagePadding3, paddingAll2, messagePadding3,
                    paddingAll2);

            if (!StorageUtils.isMine(message)) {
                bubbleLayoutParams.addRule(RelativeLayout.END_OF, R.id.icon_front);
            } else {
                bubbleLayoutParams.addRule(RelativeLayout.START_OF, R.id.confirm_send);
            }
            tintColor = !StorageUtils.isMine(message) ? ColorPalette.white : ColorPalette.brandCyan;
            bubbleCard.setCardBackgroundColor(messageColor(message));
            // The duration is read from the file on every bind, on the binding thread.
            timer.setText(readDuration(path));
            timer.setTextColor(tintColor);
            seekBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            bubbleCard.setLayoutParams(bubbleLayoutParams);
            bindTimeLabel(this, message, position);

            playButton.setBackground(playIcon);
            playButton.setOnClickListener(view -> onPlayClick(message, view));
            // Dragging restarts playback. Touch-down tears the player down and sets the max to
            // 100, so the released thumb position is a percentage. Release calls togglePlayback
            // with it. Example: released at 40, a new player starts and startPlayback seeks to 40%
            // of the duration.
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (progressTicker != null) {
                        progressTicker.stop();
                    }
                    progressTicker = null;

                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    player = null;

                    if (timer != null) {
                        timer.stop();
                        timer.setBase(SystemClock.elapsedRealtime());
                    }

                    if (playButton != null) {
                        playButton.setBackground(playIcon);
                    }

                    seekBar.setMax(100);
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    togglePlayback(seekBar.getProgress(), message);
                }
            });

            rowLayout.setOnClickListener(view -> onAudioClick(message, position, view));
            rowLayout.setOnLongClickListener(view -> onAudioLongPress(message, position, view));

            bindStatus(this, message);

        }

        private void onPlayClick(Message2 message, View v) {
            togglePlayback(0, message);
        }

        private boolean onAudioLongPress(Message2 message, int position, View v) {
            if (actionListener != null) {
                actionListener.onMessageLongClick(message, position);
            }
            // 0 is the value of HapticFeedbackConstants.LONG_PRESS.
            v.performHapticFeedback(0);
            return true;
        }

        private void onAudioClick(Message2 message, int position, View v) {
            if (actionListener != null) {
                actionListener.onMessageClick(message, position);
            }
        }

        /**
         * Moves the seek bar from a worker thread while the chronometer runs. The flag is atomic
         * because stop is called from UI callbacks while run reads it on the worker thread.
         */
        private class ProgressTicker
                implements Runnable {
            private final AtomicBoolean stopped = new AtomicBoolean(false);

            /**
             * Restores the play icon and sets the flag. The loop ends after its current sleep of
             * at most 33 ms.
             */
            public void stop() {
                playButton.setBackground(playIcon);
                stopped.set(true);
            }

            public void run() {
                // The pause icon is set through post, so the view is touched on its UI thread, and
                // only if stop has not run yet.
                playButton.post(() -> {
                    if (!stopped.get()) {
                        playButton.setBackground(pauseIcon);
                    }
                });
                // About 30 updates a second. Progress is the number of milliseconds since the
                // chronometer base, which matches the duration-in-milliseconds max that
                // startPlayback set. Example: 2500 ms after the base, the progress is 2500.
                while (!stopped.get()) {
                    final long millis = SystemClock.elapsedRealtime() - timer.getBase();
                    seekBar.setProgress((int) millis);
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
