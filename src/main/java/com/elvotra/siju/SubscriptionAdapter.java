/*
 * Shows ChatRoom rows in a RecyclerView and asks the listener for more data when the list is
 * scrolled near its end. Each bind clears the containers of the inflated row and rebuilds their
 * child views in code. The binds run in a fixed order because the title view made in
 * bindTitleAndMembers carries the id that bindIconAndName later looks up. The expandedFlags array
 * is shared state: it picks the colour returned by colorForPosition, which sets the avatar, the
 * row background and whether the shadow strip is visible.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Rows for ChatRoom items. Each bind rebuilds the row's child views in code inside the containers
 * of layout x00011111010.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter{

    /**
     * Written by the scroll listener on each scroll event, from the layout manager's item count
     * and last visible position.
     */
    private int totalItemCount;
    private int lastVisiblePosition;
    private boolean loadingMore;
    private String query;
    /**
     * Number of rows from the end at which loading starts; with 1, a list of 20 triggers once
     * position 19 is visible, because 20 <= 19 + 1.
     */
    private int prefetchDistance = 1;
    private int animDuration = 400;



    /**
     * Per-position highlight flag, keyed by adapter position; a missing key reads as false through
     * get(position, false).
     */
    private SparseBooleanArray expandedFlags;
    private SparseBooleanArray checkedFlags;
    /**
     * The caller's list is stored as passed in, so the adapter and the caller change the same
     * list.
     */
    private final List<ChatRoom> items;
    private final Context context;
    private UserSettings account;


    private ItemListener listener;
    /**
     * Inserts at the top and notifies position 0, so the RecyclerView shifts the existing rows
     * down by one instead of redrawing all of them.
     */
    public void addItem(ChatRoom card) {
        items.add(0, card);
        notifyItemInserted(0);
    }

    /**
     * onItemClick comes from the avatar area, onItemMenuClick from the content area, and
     * onLoadMore from the scroll listener set up in the constructor.
     */
    public interface ItemListener{
         void onItemMenuClick(ChatRoom item, View v, int index);
         void onItemClick(int index);
         void onLoadMore();
    }
    public void setListener(ItemListener listener){
        this.listener = listener;
    }



    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        protected LoadingViewHolder() {
            super(null);
        }
    }
    /**
     * Holds the fixed containers found in the inflated layout; the bind methods fill them with
     * fresh children on every bind.
     */
    public  class ItemViewHolder extends RecyclerView.ViewHolder{
        final ImageView attachment;
        final CardView cardView;
        final LinearLayout contentItem;
        final RelativeLayout iconFront;
        final RelativeLayout iconContent;
        final LinearLayout timeLayout;
        final LinearLayout contentLayout;

        public ItemViewHolder(View view){
            super(view);
            cardView = (CardView)view.findViewById(R.id.cardView);
            contentItem = (LinearLayout)view.findViewById(R.id.content_item);
            iconFront = (RelativeLayout)view.findViewById(R.id.icon_front);
            iconContent = (RelativeLayout)view.findViewById(R.id.icon_content);
            timeLayout = (LinearLayout)view.findViewById(R.id.ll_time);
            contentLayout = (LinearLayout)view.findViewById(R.id.ll_content);
            attachment = (ImageView)view.findViewById(R.id.attachment);
        }

    }
    /**
     * Registers the load-more scroll listener on the given RecyclerView; that view must use a
     * LinearLayoutManager, or the cast inside onScrolled throws ClassCastException.
     */
    public SubscriptionAdapter(Context context, List<ChatRoom> items, UserSettings account, RecyclerView recyclerView){
        this.items = items;
        this.context = context;
        this.account = account;
        this.expandedFlags = new SparseBooleanArray();
        this.checkedFlags = new SparseBooleanArray();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 10 items and the last visible position at 9, 10 <= 9 + 1 holds, so
                // a load is requested if none is pending.
                if (!loadingMore && totalItemCount <= (lastVisiblePosition + prefetchDistance)){
                    // Fin del recycler. Cargar más datos.


                    loadingMore = true;
                    if(SubscriptionAdapter.this.listener!=null)
                        SubscriptionAdapter.this.listener.onLoadMore();


                }
            }
        });


    }

    /**
     * Removes every non-null entry whose id equals itemId and notifies each removal; i is
     * decremented so the element that shifts into slot i is checked too.
     */
    public void removeItem(Long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) == null)
                continue;

            if (items.get(i).getId().equals(itemId)) {
                items.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }

    }

    public void setQuery(String query){
        this.query = query;
    }

    /**
     * Replaces each non-null entry whose id matches the selected room and redraws that row.
     */
    public void updateItem(ChatRoom selected) {
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) == null)
                continue;

            if (items.get(i).getId().equals(selected.getId())) {
                items.set(i, selected);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof LoadingViewHolder){
            LoadingViewHolder vh = (LoadingViewHolder)holder;
            vh.progressBar.setIndeterminate(true);
        } else if (holder instanceof ItemViewHolder) {
            final ChatRoom item = this.items.get(position);
            ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);
            // Order matters: bindTitleAndMembers must run before bindIconAndName, which finds the
            // title by R.id.name, and bindShadow runs last so its background colour is the final
            // one.
            bindTimeAndIcon(itemViewHolder,item);
            bindTitleAndMembers(item, itemViewHolder);
            bindIconAndName(itemViewHolder,item,position);
            bindClickListeners(item, itemViewHolder, position);
            bindShadow(itemViewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout is inflated with no parent, so every row uses the same layout and
        // onCreateViewHolder ignores viewType.
        View v = View.inflate(parent.getContext(), R.layout.x00011111010,null);
        return new ItemViewHolder(v);

    }
    /**
     * Clears contentLayout, then adds a RelativeLayout holding the single-line room title (id
     * R.id.name), followed by a dimmed member-count line below it.
     */
    private void bindTitleAndMembers(ChatRoom item, ItemViewHolder viewHolder){
        viewHolder.contentLayout.removeAllViews();
        // Converts 5 dp to pixels for the current density; at density 2.0 this gives 10 px.
        int margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                context.getResources().getDisplayMetrics());
        int emojiSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        RelativeLayout relativeLayoutTitleTime = new RelativeLayout(context);
        LinearLayout.LayoutParams paramsTitleTime = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        relativeLayoutTitleTime.setLayoutParams(paramsTitleTime);


        viewHolder.contentLayout.addView(relativeLayoutTitleTime);

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());


        EmojiTextView title = new EmojiTextView(context);


        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        paramsTitle.setMargins(0,0,0, margin_bottom);
        title.setId(R.id.name);
        paramsTitle.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
        title.setLayoutParams(paramsTitle);

        title.setSingleLine(true);
        title.setEmojiSize(emojiSize);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        relativeLayoutTitleTime.addView(title);
        title.setText(item.getName());

        EmojiTextView members = new EmojiTextView(context);
        RelativeLayout.LayoutParams paramsMembers = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        paramsMembers.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
        members.setLayoutParams(paramsMembers);
        members.setSingleLine(true);
        members.setEmojiSize(emojiSize);
        members.setId(R.id.lastmessage);
        members.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        members.setTextColor(ColorPalette.dimGray);
        members.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        viewHolder.contentLayout.addView(members);
        // The count is the confirmed emails plus one; with 0 confirmed it is 1 and the
        // only_one_member string is used, and with 3 confirmed it reads "4 " followed by
        // active_members.
        int membersInX = item.getEmailsConfirmed().size();
        membersInX = membersInX +1;

        String membersText= membersInX + " " + context.getText(R.string.active_members);
        if(membersInX == 1)
            membersText=  context.getString(R.string.only_one_member);
        members.setText(membersText);





        // The font is applied first, then setTypeface reuses the resulting typeface and sets only
        // its style, so the font family is kept.
        CalligraphyUtils.applyFontToTextView(context, members, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, title, "fonts/MyriadPro-Regular.ttf");

        int style = Typeface.NORMAL;
        members.setTypeface(members.getTypeface(), style);
        title.setTypeface(title.getTypeface(), style);
        title.setTextColor(ColorPalette.iron);

    }

    /**
     * Replaces both click listeners on each bind; the position passed to the listener is the one
     * captured when the row was bound.
     */
    private void bindClickListeners(final ChatRoom item, final ItemViewHolder viewHolder, final int position){
        viewHolder.iconFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onItemClick(position);
            }
        });
        viewHolder.contentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!= null)
                    listener.onItemMenuClick(item, view, position);
            }
        });
    }
    /**
     * Removes any shadow strip left from an earlier bind, so recycled rows never stack several of
     * them.
     */
    private void bindShadow(ItemViewHolder itemViewHolder, int position){
        View shadow = itemViewHolder.contentItem.findViewById(R.id.shadow);
        if (shadow != null)
            itemViewHolder.contentItem.removeView(shadow);

        int color = colorForPosition(position);


        shadow = new View(context);

        // A 4 dp strip, inserted at index 0 so it sits above the rest of contentItem.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams shadowParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height);
        shadow.setLayoutParams(shadowParams);
        shadow.setBackgroundResource(R.drawable.grad1);
        shadow.setId(R.id.shadow);
        itemViewHolder.contentItem.addView(shadow, 0);

        // The strip shows only for mist, which colorForPosition returns for an expanded row in the
        // light theme; otherwise it stays INVISIBLE and still takes up its height.
        if (color == ColorPalette.mist)
            shadow.setVisibility(View.VISIBLE);
        else
            shadow.setVisibility(View.INVISIBLE);
        itemViewHolder.contentItem.setBackgroundColor(color);

    }
    /**
     * Clears timeLayout and builds a vertical column with a small centred time text view and an 18
     * dp status icon below it.
     */
    private void bindTimeAndIcon(ItemViewHolder itemViewHolder, ChatRoom item){
        int size;
        int margin_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                context.getResources().getDisplayMetrics());
        itemViewHolder.timeLayout.removeAllViews();
        LinearLayout linearLayoutTime = new LinearLayout(context);
        linearLayoutTime.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutTime.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutTimeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        linearLayoutTime.setLayoutParams(linearLayoutTimeParams);
        itemViewHolder.timeLayout.addView(linearLayoutTime);

        TextView time = new TextView(context);
        time.setGravity(Gravity.CENTER_HORIZONTAL);
        time.setSingleLine(true);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        time.setId(android.support.v4.R.id.time);
        CalligraphyUtils.applyFontToTextView(context, time, "fonts/MyriadPro-Regular.ttf");


        LinearLayout.LayoutParams paramsTime = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        paramsTime.setMargins(0, 0, 0, margin_bottom);
        time.setLayoutParams(paramsTime);
        linearLayoutTime.addView(time);



        ImageView status = new ImageView(context);
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(size, size);
        status.setLayoutParams(layoutParamsIcon);
        // The gravity is set after setLayoutParams, but it changes the same params object the icon
        // already holds, so it still applies.
        layoutParamsIcon.gravity = Gravity.CENTER;
        status.setId(R.id.icon_status);

        // GONE keeps the icon from taking any space in the column.
        status.setVisibility(View.GONE);
        linearLayoutTime.addView(status);

    }
    /**
     * Sets 10 dp side margins on the avatar container and builds the avatar with the row's colour
     * and expanded flag. It then sets the name on the title view, which must already exist, or
     * findViewById returns null.
     */
    private void bindIconAndName(ItemViewHolder itemViewHolder, ChatRoom item, int position){
        LinearLayout.LayoutParams paramsAvatar = (LinearLayout.LayoutParams) itemViewHolder.iconFront.getLayoutParams();
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
        paramsAvatar.setMargins(margins,0,margins,0);
        itemViewHolder.iconFront.setLayoutParams(paramsAvatar);

        // Passes the room name, its users for this account, the medium size, the avatar container,
        // the position colour and the expanded flag.
        new AvatarBuilder(context,item.getName(),item.getUsers(context,account),
                AvatarBuilder.AvatarSize.MEDIUM,
                itemViewHolder.iconFront,Integer.valueOf(colorForPosition(position)),
                expandedFlags.get(position, false),null);


        EmojiTextView name = (EmojiTextView)itemViewHolder.itemView.findViewById(R.id.name);
        name.setText(item.getName());
    }
    /**
     * Returns one of four colours: light theme gives mist if expanded, else white; any other theme
     * gives graphite if expanded, else darkText.
     */
    public int colorForPosition(int position) {
        if(account.getThemeStyle() == R.style.AppThemeLight)
            return expandedFlags.get(position, false) ? ColorPalette.mist : ColorPalette.white;
        return expandedFlags.get(position, false) ? ColorPalette.graphite : ColorPalette.darkText;

    }
}
