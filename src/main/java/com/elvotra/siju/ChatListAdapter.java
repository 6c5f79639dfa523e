/*
 * Shows a list of phone contacts as cards in a RecyclerView, turning each null entry in the list
 * into an "invite a friend" row. onCreateViewHolder inflates one layout into a ContactViewHolder,
 * and onBindViewHolder passes it to bindItem. bindItem picks the contact path or the invite path
 * and rebuilds the row's child views in code on every bind: avatar, name and email, a shadow strip
 * on top, and status, call and sms icons. Row and button taps go to the ItemListener given through
 * setListener. The query stored by setSearchQuery colours matching parts of contact names, but
 * only on rows bound after it is set.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ChatListAdapter extends RecyclerView.Adapter implements FastScrollerView.SectionTitleProvider {

    private final Context context;
    /**
     * The constructor replaces this empty list with the caller's list object, so later edits the
     * caller makes to that list show up on rows bound afterwards. Null entries are allowed and
     * become invite rows; getItemCount treats a null list as zero rows.
     */
    private List<com.github.tamir7.contacts.Contact> items = new ArrayList<>();
    /**
     * May stay null; every click handler checks it before calling it.
     */
    private ItemListener listener;
    /**
     * Gives the avatar colour for a name or address and tells whether a contact has a local email,
     * which decides the status icon.
     */
    private FriendStore contactManager;
    /**
     * Null means no highlighting; see highlightMatch.
     */
    private String searchQuery;
    /**
     * Read on each bind for the theme style, which picks the background colour, and for whether
     * phone actions are shown.
     */
    private UserSettings themeSettings;

    ChatListAdapter(Context context, List<com.github.tamir7.contacts.Contact> items, UserSettings themeSettings) {
        this.context = context;
        this.items = items;
        this.contactManager = FriendStore.newInstance(context);
        this.themeSettings = themeSettings;
    }

    @Override
    public String getSectionTitle(int position) {
        // First letter of the contact name, "0" when there is none
        if ((items.size() > 0)
                && (items.get(position) != null)
                && (items.get(position).getDisplayName() != null)
                && (items.get(position).getDisplayName().length() > 0)
                ) {
            // For example, a display name of "Maria" gives the section title "M". Invite rows
            // (null entries) fall into the "0" branch.
            return Character.toString(  items.get(position).getDisplayName().charAt(0)   );
        } else {
            return "0";
        }

    }

    /**
     * Click handlers read this field when the click happens, not when the row is bound, so a
     * listener set later also applies to rows already on screen.
     */
    void setListener(ItemListener listener) {
        this.listener = listener;
    }


    /**
     * Holds the fixed containers of the inflated row. Holders are recycled, so the bind methods
     * empty these containers and fill them again each time instead of adding to them.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final LinearLayout timeLayout;
        final LinearLayout contentItem;
        final RelativeLayout iconFront;
        final RelativeLayout iconContent;
        final LinearLayout contentLayout;
        final LinearLayout descriptionLayout;
        final ImageView attachmentView;

        ContactViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView);
            contentItem = (LinearLayout) view.findViewById(R.id.content_item);
            iconFront = (RelativeLayout) view.findViewById(R.id.icon_front);
            iconContent = (RelativeLayout) view.findViewById(R.id.icon_content);
            timeLayout = (LinearLayout) view.findViewById(R.id.ll_time);
            contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
            descriptionLayout = (LinearLayout) view.findViewById(R.id.ll_description);
            attachmentView = (ImageView) view.findViewById(R.id.attachment);
        }
    }

    private void bindActionButtons(final ContactViewHolder holder, final com.github.tamir7.contacts.Contact contact, final int position){
        // dp values become pixels using the screen density; at density 2.0 the 30 dp icon width
        // becomes 60 px.
        int icon_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        int icon_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int icon_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
        // The two layout weights are scaled by the same density, so the ratio of time to
        // description stays about 40:45 on every screen (e.g. 80:90 at density 2.0), apart from
        // integer truncation.
        int time_weight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        int description_weight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());

        int icon_color = ColorPalette.brandCyan;

        // A recycled holder still has the icons from its last bind; without this step they would
        // pile up.
        holder.timeLayout.removeAllViews();

        LinearLayout.LayoutParams layout_p2 = (LinearLayout.LayoutParams) holder.timeLayout.getLayoutParams();
        layout_p2.weight = time_weight;

        holder.timeLayout.setLayoutParams(layout_p2);

        LinearLayout.LayoutParams layout_p2_descripcion = (LinearLayout.LayoutParams) holder.descriptionLayout.getLayoutParams();
        layout_p2_descripcion.weight = description_weight;

        holder.descriptionLayout.setLayoutParams(layout_p2_descripcion);

        LinearLayout iconsLayout = new LinearLayout(context);

        iconsLayout.setGravity(Gravity.CENTER);
        iconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams iconsLayout_p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        iconsLayout_p.setMarginEnd(icon_margin);
        iconsLayout.setLayoutParams(iconsLayout_p);

        holder.timeLayout.addView(iconsLayout);

        ImageView statusImageView = new ImageView(context);
        LinearLayout.LayoutParams p_status = new LinearLayout.LayoutParams(icon_width, icon_width);

        p_status.setMarginStart(icon_margin);
        p_status.setMarginEnd(icon_margin);

        p_status.gravity = Gravity.CENTER;

        statusImageView.setLayoutParams(p_status);
        statusImageView.setId(R.id.icon_status);
        statusImageView.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
        // This GONE is replaced a few lines below. After binding, the icon is either VISIBLE or
        // INVISIBLE, and INVISIBLE still takes up its 30 dp slot, so the buttons after it line up
        // from row to row.
        statusImageView.setVisibility(View.GONE);
        statusImageView.setImageResource(R.drawable.ic_block_red_24dp);

        iconsLayout.addView(statusImageView);
        // The block icon is shown when the contact manager reports a local email for this contact
        // and hidden otherwise.
        statusImageView.setVisibility(!contactManager.hasLocalEmail(contact) ? View.INVISIBLE : View.VISIBLE);

        // The call and sms buttons appear only when getPhoneNumbers() has entries and the settings enable phone
        // actions.
        if (contact.getPhoneNumbers().size() > 0 && themeSettings.showPhoneActions()) {
            ImageButton call_Button = new ImageButton(context);
            LinearLayout.LayoutParams p_action_icon = new LinearLayout.LayoutParams(icon_width, icon_width);

            p_action_icon.setMarginStart(icon_margin);
            p_action_icon.setMarginEnd(icon_margin);

            p_action_icon.gravity = Gravity.CENTER;
            call_Button.setLayoutParams(p_action_icon);
            // The listener gets this button as its view argument. The ids R.id.call and R.id.sms
            // are how a listener can tell the two buttons apart, since both call onItemClick.
            call_Button.setId(R.id.call);
            call_Button.setBackgroundResource(R.drawable.oval_btn_selector);
            call_Button.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);

            call_Button.setImageDrawable(BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_b_contactos_llamar), icon_color));
            iconsLayout.addView(call_Button);

            call_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position comes from bind time. If rows have moved since then, it can
                        // differ from the row's current adapter position.
                        listener.onItemClick(contact, v, position);
                    }
                    notifyItemChanged(position);
                }
            });


            ImageButton sms_Button = new ImageButton(context);

            LinearLayout.LayoutParams p_action_icon_sms = new LinearLayout.LayoutParams(icon_width, icon_width);

            p_action_icon_sms.setMarginStart(icon_margin);
            p_action_icon_sms.setMarginEnd(icon_margin);

            p_action_icon_sms.gravity = Gravity.CENTER;

            sms_Button.setId(R.id.sms);
            sms_Button.setLayoutParams(p_action_icon_sms);
            sms_Button.setBackgroundResource(R.drawable.oval_btn_selector);
            sms_Button.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);

            sms_Button.setImageDrawable(BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_b_contactos_sms), icon_color));
            iconsLayout.addView(sms_Button);


            sms_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(contact, v, position);
                    }
                    notifyItemChanged(position);
                }
            });

        }
    }


    /**
     * Clears the icon, time and content containers, so an invite row shows no status or action
     * buttons. It puts in a fixed 60 dp picture icon and one bold 21 sp line of text.
     */
    private void bindInviteItem(final ContactViewHolder holder, final int position){

        holder.iconFront.removeAllViews();

        holder.timeLayout.removeAllViews();

        LinearLayout.LayoutParams layout_p = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();
        int icon_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        layout_p.setMargins(icon_margin, 0, icon_margin, 0);

        holder.iconFront.setLayoutParams(layout_p);

        MaterialLetterIcon icon = new MaterialLetterIcon(context);

        int icon_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(icon_width, icon_width);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

        // This end margin is in raw pixels, not dp, unlike the other sizes here.
        p.setMarginEnd(13);

        icon.setLayoutParams(p);

        icon.setImageResource(R.drawable.ic_siju_icon_chat_invitatasiju);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setShapeType(0);

        holder.iconFront.addView(icon);

        holder.contentLayout.removeAllViews();

        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        RelativeLayout subLayoutName = new RelativeLayout(context);
        subLayoutName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.contentLayout.addView(subLayoutName);

        EmojiTextView name_tv = new EmojiTextView(context);
        RelativeLayout.LayoutParams p_name = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p_name.setMargins(0, 0, 0, margins);

        name_tv.setId(R.id.name);

        p_name.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);

        name_tv.setLayoutParams(p_name);

        name_tv.setSingleLine(true);
        name_tv.setEmojiSize(sizePx);
        name_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        name_tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);


        subLayoutName.addView(name_tv);

        // The invite text is fixed; highlightMatch is not applied to it.
        name_tv.setText("Invita a tu amigo");
        CalligraphyUtils.applyFontToTextView(context, name_tv, "fonts/MyriadPro-Regular.ttf");
        // The font is applied first, and then the style is set on that same typeface, so the row
        // keeps the MyriadPro family and becomes bold.
        name_tv.setTypeface(name_tv.getTypeface(), Typeface.BOLD);
        name_tv.setTextColor(ColorPalette.iron);

    }

    private void bindContactItem(final ContactViewHolder holder, final com.github.tamir7.contacts.Contact contact, final int position){

        String name;
        String email;

        // Names of one character or less fall back to the localized unknown string. For example, a
        // display name "J" shows as that string.
        if (contact.getDisplayName() != null && contact.getDisplayName().length() > 1) {
            name = contact.getDisplayName();

        } else {
            name = context.getString(R.string.Unknow);

        }

        if (contact.getEmails().size() > 0) {
            email = contact.getEmails().get(0).getAddress();

        } else {
            // This placeholder shows as the second line, and it also acts as a marker that the
            // comparisons below check for.
            email = "Sin correo";

        }

        // The colour key is the first email address, or the shown name when there is none. A
        // contact named "Ana Perez" with no emails gets its colour from "Ana Perez". The same key
        // is passed to AvatarBuilder below.
        int color = contactManager.getColorForAddress((email.equals("Sin correo")) ? name : email);

        LinearLayout.LayoutParams layout_p = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();
        int icon_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        layout_p.setMargins(icon_margin, 0, icon_margin, 0);

        holder.iconFront.setLayoutParams(layout_p);

        // Built only for its constructor's work; the instance is not kept. It receives
        // holder.iconFront as the container plus the theme colour for this position.
        new AvatarBuilder(
                        context,
                        contact.getPhotoUri(),
                        color,
                        name,
                        AvatarBuilder.AvatarSize.MEDIUM,
                        (email.equals("Sin correo")) ? name : email,
                        holder.iconFront,
                        getThemeColor(position),
                        false,
                        null);

        holder.contentLayout.removeAllViews();

        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        RelativeLayout subLayoutName = new RelativeLayout(context);
        subLayoutName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.contentLayout.addView(subLayoutName);

        EmojiTextView name_tv = new EmojiTextView(context);
        RelativeLayout.LayoutParams p_name = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p_name.setMargins(0, 0, 0, margins);

        name_tv.setId(R.id.name);

        p_name.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);


        name_tv.setLayoutParams(p_name);
        name_tv.setSingleLine(true);
        name_tv.setEmojiSize(sizePx);
        name_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name_tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        subLayoutName.addView(name_tv);
        // Only the name is highlighted against the search query; the email line is plain text.
        name_tv.setText(highlightMatch(name));

        EmojiTextView last_status = new EmojiTextView(context);
        RelativeLayout.LayoutParams p_last = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        last_status.setId(R.id.name);
        p_name.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);

        last_status.setLayoutParams(p_last);

        last_status.setSingleLine(true);

        last_status.setEmojiSize(sizePx);

        last_status.setId(R.id.lastmessage);
        last_status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        last_status.setTextColor(ColorPalette.dimGray);

        last_status.setEllipsize(TextUtils.TruncateAt.MARQUEE);


        // Added straight to contentLayout after subLayoutName, so the email line follows the name
        // row.
        holder.contentLayout.addView(last_status);

        last_status.setText(email);


        // Fonts are applied after the text is set, and the style is then set on the resulting
        // typeface so that the MyriadPro family is kept.
        CalligraphyUtils.applyFontToTextView(context, last_status, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, name_tv, "fonts/MyriadPro-Regular.ttf");

        last_status.setTypeface(last_status.getTypeface(), Typeface.NORMAL);
        name_tv.setTypeface(name_tv.getTypeface(), Typeface.NORMAL);
        name_tv.setTextColor(ColorPalette.iron);
    }


    /**
     * Puts a 4 dp gradient strip as the first child of contentItem and paints the row background
     * with the theme colour.
     */
    private void bindShadow(final ContactViewHolder holder, final int position){

        // A recycled row may already have a strip from an earlier bind; it is found by its id and
        // removed so that only one stays.
        View view = holder.contentItem.findViewById(R.id.shadow);

        if (view != null ) {
            holder.contentItem.removeView(view);
        }

        int theme = getThemeColor(position);

        View shadow = new View(context);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

        shadow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        shadow.setBackgroundResource(R.drawable.grad1);
        shadow.setId(R.id.shadow);
        // Index 0 makes the strip the top child of contentItem.
        holder.contentItem.addView(shadow, 0);

        // The shadow shows only when the theme colour equals ColorPalette.mist; otherwise it keeps its
        // height but is not drawn.
        if (theme == ColorPalette.mist) {
            shadow.setVisibility(View.VISIBLE);
        } else {
            shadow.setVisibility(View.INVISIBLE);
        }
        holder.contentItem.setBackgroundColor(theme);
    }

    /**
     * Contact rows are bound in this order: text and avatar, shadow, then action buttons. Null
     * entries take the invite path, which has no action buttons.
     */
    public void bindItem(final ContactViewHolder holder, final int position) {

        final com.github.tamir7.contacts.Contact contact = items.get(position);

        if (contact != null) {

            bindContactItem(holder, contact, position);

            bindShadow(holder, position);

            bindActionButtons(holder, contact, position);

            //Clic en el item
            holder.descriptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(contact, view, position);
                    }
                    // The redraw uses the holder's position at click time, while the listener got
                    // the position from bind time; the two differ if items moved in between.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });


            holder.descriptionLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(contact, position);
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
        } else {
            bindInviteItem(holder, position);
            bindShadow(holder, position);

            holder.descriptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The invite tap does not redraw the row, unlike the contact taps.
                        listener.onInviteClick();
                    }
                }
            });


            // The holder may have been a contact row before, so its old long-click handler must be
            // cleared here or it would still fire with the earlier contact.
            holder.descriptionLayout.setOnLongClickListener(null);

        }
    }

    public ChatListAdapter.ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params on the root in the XML are not applied
        // to the root view.
        View view = View.inflate(parent.getContext(), R.layout.x00011111010, null);
        return new ChatListAdapter.ContactViewHolder(view);
    }

    /**
     * refreshes the row of the contact with the given id
     * @param _item id of the contact to be refreshed
     */
    void refreshItem(Long _item) {
        // A null id refreshes nothing. Null list entries are skipped, and only the first row whose
        // getId() equals the id is redrawn.
        if (_item == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            com.github.tamir7.contacts.Contact contact = items.get(i);
            // Null entries are invite rows and have no id, so they are skipped before getId is
            // called.
            if (contact != null && contact.getId().equals(_item)) {
                notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * sets the search query
     * @param _query search query
     */
    public void setSearchQuery(String _query) {
        // Only stores the query; nothing is redrawn. Rows change only when they are bound again,
        // so the caller has to notify the adapter for the highlight to show. Null turns
        // highlighting off.
        this.searchQuery = _query;
    }


    /**
     * onItemClick covers row taps and both the call and sms buttons; onInviteClick has no
     * arguments because invite rows have no contact.
     */
    interface ItemListener {
        void onItemClick(com.github.tamir7.contacts.Contact item, View v, int position);

        void onItemLongClick(com.github.tamir7.contacts.Contact item, int position);

        void onInviteClick();
    }

    /**
     * The position argument is not used; every row gets white under AppThemeLight and darkText
     * under any other theme.
     */
    public int getThemeColor(int position) {
        return themeSettings.getThemeStyle() == R.style.AppThemeLight ?
                ColorPalette.white : ColorPalette.darkText;
    }

    /**
     * Returns a new Spannable of the target with every non-overlapping match of the query coloured
     * light blue. For example, query "ana" on "Ana Ananas" colours [0,3) and [4,7); the search
     * then continues from 7 and finds "nas", which does not match.
     */
    public Spannable highlightMatch(String target) {
        Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(target);

        if (searchQuery == null) return wordToSpan;

        // LITERAL makes regex symbols in the query plain text, so "a.b" matches only "a.b";
        // CASE_INSENSITIVE lets "ana" match "Ana". The pattern is compiled again on every call,
        // meaning once per bound contact.
        Pattern pattern = Pattern.compile(searchQuery, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);

        while (matcher.find()) {
            wordToSpan.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)),
                    matcher.start(),
                    matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return wordToSpan;
    }


    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ContactViewHolder instances.
        ChatListAdapter.ContactViewHolder ttHolder = (ChatListAdapter.ContactViewHolder) holder;
        bindItem(ttHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored: contact and invite rows share one layout, which is why the bind
        // methods rebuild the row contents every time.
        return inflateViewHolder(parent, viewType);
    }

}
