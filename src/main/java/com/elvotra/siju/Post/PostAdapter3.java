/*
 * Shows a list of Subscription rows in a RecyclerView, building each row's inner views in code on
 * every bind. onBindViewHolder runs bindTime, bindTexts, bindIcons, bindClickListener and
 * bindShadow in that order. Each of them clears and refills a container that PostViewHolder looked
 * up once; bindIcons reads the name view that bindTexts created and replaces what bindTime put in
 * timeLayout. Row taps and trash-button taps both go to the single OnItemClickListener, with the
 * item and its bind-time position. Row background comes from the theme in UserSettings and the
 * selectedItems map, and a scroll listener latches endReached when the last row comes into view.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.UserSettings;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostAdapter3 extends RecyclerView.Adapter {

    private final Context context;
    private final List<Subscription> posts;
    private UserSettings settings;
    /**
     * Rows of slack before the end at which endReached is latched; with 1, the latch fires once
     * the final row, at index itemCount - 1, is visible.
     */
    private int preloadThreshold = 1;
    private PostAdapter3.OnItemClickListener listener;
    /**
     * Positions drawn as selected; getItemColor reads it with false as the default, so a position
     * absent from the map counts as unselected.
     */
    private SparseBooleanArray selectedItems;
    private SparseBooleanArray highlightedItems;

    /**
     * Refreshed from the layout manager on every scroll event by the listener set up in the
     * constructor.
     */
    private int lastVisiblePosition;
    /**
     * Once true it stays true, because the scroll check only sets it while it is still false.
     */
    private boolean endReached;
    private int itemCount;

    /**
     * posts is kept by reference, so addItem, removeById and updateItem change the caller's list
     * too. The RecyclerView's layout manager must be a LinearLayoutManager or a subclass, since
     * the scroll listener casts it on each scroll.
     */
    public PostAdapter3(Context context, List<Subscription> posts, UserSettings settings, RecyclerView recyclerView) {
        this.posts = posts;
        this.context = context;
        this.settings = settings;
        selectedItems = new SparseBooleanArray();
        highlightedItems = new SparseBooleanArray();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();

                itemCount = linearLayoutManager.getItemCount();

                lastVisiblePosition = linearLayoutManager
                        .findLastVisibleItemPosition();

                // Example: 20 items, threshold 1, last visible position 19: 20 <= 19 + 1 holds, so
                // endReached becomes true; at last visible position 18 the test 20 <= 19 fails.
                if (!endReached
                        && itemCount <= (lastVisiblePosition
                        + preloadThreshold)) {
                    endReached = true;

                }
            }
        });

    }

    /**
     * Clears contentLayout and rebuilds it: a RelativeLayout holding the multi-line name showing
     * the description, then the single-line gray status text. Both get an 18dp emoji size, the
     * Myriad font and normal style; the name view carries R.id.name, which bindIcons looks up
     * later in the same bind.
     */
    private void bindTexts(Subscription post, PostViewHolder holder) {
        holder.contentLayout.removeAllViews();
        // Holds 5dp converted to pixels (10px at density 2.0), used as the gap under the name.
        int sp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        float fontsize1 = 18;
        int mediumlarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        RelativeLayout container = new RelativeLayout(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params1);
        holder.contentLayout.addView(container);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        EmojiTextView name = new EmojiTextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, sp10);
        name.setId(R.id.name);

        params.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);

        name.setLayoutParams(params);
        name.setSingleLine(false);
        name.setEmojiSize(mediumlarge);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize1);
        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        container.addView(name);
        name.setText(post.getDescription());

        EmojiTextView lastMessage = new EmojiTextView(context);
        RelativeLayout.LayoutParams createDescription = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createDescription.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
        lastMessage.setLayoutParams(createDescription);
        lastMessage.setSingleLine(true);
        lastMessage.setEmojiSize(mediumlarge);
        lastMessage.setId(R.id.lastmessage);
        lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        lastMessage.setTextColor(ColorPalette.dimGray);
        lastMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // Added to contentLayout rather than to the RelativeLayout container, so it is laid out as
        // contentLayout's next child after that container.
        holder.contentLayout.addView(lastMessage);
        lastMessage.setText(post.getStatusText());

        // Font first, then setTypeface with the current typeface and NORMAL, so the loaded font is
        // kept and only its style is forced.
        CalligraphyUtils.applyFontToTextView(context, lastMessage, "fonts/MyriadPro-Regular.ttf");
        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");

        lastMessage.setTypeface(lastMessage.getTypeface(), Typeface.NORMAL);
        name.setTypeface(name.getTypeface(), Typeface.NORMAL);

        name.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
    }

    /**
     * Replaces any earlier listener on the recycled row; i is the adapter position at bind time
     * and stays fixed in the closure until the row is bound again. With no listener set, taps do
     * nothing.
     */
    private void bindClickListener(final Subscription post, PostViewHolder holder, final int i) {
        holder.contentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(post, v, i);
                }
            }
        });
    }

    /**
     * Removes the shadow left by an earlier bind so a recycled row never holds two, then inserts a
     * fresh 4dp gradient strip as contentItem's first child. It is visible only when getItemColor
     * returns mist, which is the light theme with the row selected. For example, a selected row in
     * the dark theme gets graphite and an INVISIBLE shadow that still takes up its 4dp.
     */
    private void bindShadow(PostViewHolder holder, int pos) {
        View shadow = holder.contentItem.findViewById(R.id.shadow);
        if (shadow != null) {
            holder.contentItem.removeView(shadow);
        }

        int backgroundColor = getItemColor(pos);

        shadow = new View(context);

        int sp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        shadow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sp4));
        shadow.setBackgroundResource(R.drawable.grad1);
        shadow.setId(R.id.shadow);
        holder.contentItem.addView(shadow, 0);

        if (backgroundColor == ColorPalette.mist)
            shadow.setVisibility(View.VISIBLE);
        else
            shadow.setVisibility(View.INVISIBLE);

        holder.contentItem.setBackgroundColor(backgroundColor);
    }


    private void bindTime(PostViewHolder holder, Subscription post) {
        int sp11 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        float fontsize2 = 12;
        holder.timeLayout.removeAllViews();
        LinearLayout elapsedContainer = new LinearLayout(context);
        elapsedContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        elapsedContainer.setOrientation(LinearLayout.VERTICAL);
        elapsedContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.timeLayout.addView(elapsedContainer);

        TextView dateText = new TextView(context);
        dateText.setGravity(Gravity.CENTER_HORIZONTAL);
        dateText.setSingleLine(true);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize2);
        dateText.setId(android.support.v4.R.id.time);
        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateLayoutParams.setMargins(0, 0, 0, sp11);
        dateText.setLayoutParams(dateLayoutParams);
        elapsedContainer.addView(dateText);

    }

    /**
     * Fills iconFront with a 50dp image of post.getIcon, with 10dp padding, drawn on the
     * background that Subscription.getTypeInfo gives for the post's type. It then replaces
     * timeLayout's content with a 35dp red-tinted trash button that sends onDeleteClick with the
     * item and its bind-time position.
     */
    private void bindIcons(PostViewHolder holder, final Subscription post, final int i) {
        holder.iconFront.removeAllViews();

        // This cast requires iconFront's parent in the inflated layout to be a LinearLayout; any
        // other parent type throws ClassCastException here.
        LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();

        int marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        int sp4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        marginParams.setMargins(marginInPixels, 0, marginInPixels, 0);

        holder.iconFront.setLayoutParams(marginParams);
        int sp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        ImageView firstLetterImage = new ImageView(context);
        firstLetterImage.setLayoutParams(new LinearLayout.LayoutParams(sp2, sp2));
        firstLetterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        firstLetterImage.setAdjustViewBounds(true);
        firstLetterImage.setPadding(padding, padding, padding, padding);
        firstLetterImage.setImageDrawable(post.getIcon(context));
        firstLetterImage.setBackgroundResource(Subscription.getTypeInfo(post.type).backgroundRes);

        holder.iconFront.addView(firstLetterImage);
        // Relies on bindTexts having already run in this bind, since bindTexts is what creates the
        // view with R.id.name.
        EmojiTextView nametv = (EmojiTextView) holder.itemView.findViewById(R.id.name);
        nametv.setText(post.getDescription());

        // container for the trash icon

        holder.timeLayout.removeAllViews();
        LinearLayout additionalContainer = new LinearLayout(context);
        additionalContainer.setGravity(Gravity.CENTER);
        additionalContainer.setOrientation(LinearLayout.VERTICAL);
        additionalContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.timeLayout.addView(additionalContainer);


        ImageView trashButtom = new ImageView(context);
        int sp3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(sp3, sp3);

        trashButtom.setLayoutParams(statusParams);
        // Gravity is set after setLayoutParams, but on the same params object, so it still applies
        // when the button is laid out.
        statusParams.gravity = Gravity.CENTER;
        trashButtom.setId(R.id.icon_status);
        trashButtom.setPadding(sp4, sp4, sp4, sp4);


        trashButtom.setBackgroundResource(R.drawable.oval_btn_selector);

        final Drawable trashIcon = BitmapUtils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.siju_icon_papelera), ColorPalette.red);
        trashButtom.setImageDrawable(trashIcon);
        additionalContainer.addView(trashButtom);

        // notify the listener when the trash icon is clicked
        trashButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(post,i);
                }
            }
        });

    }

    /**
     * Picks the row background from theme and selection. The light theme gives white, or mist when
     * the position is selected; any other theme gives darkText, or graphite when selected.
     * bindShadow compares the result with mist to decide whether the shadow shows.
     */
    public int getItemColor(int position) {
        int background;
        if (settings.getThemeStyle() == R.style.AppThemeLight) {
            if (!selectedItems.get(position, false))
                background = ColorPalette.white;
            else
                background = ColorPalette.mist;
        } else {
            if (!selectedItems.get(position, false))
                background = ColorPalette.darkText;
            else
                background = ColorPalette.graphite;
        }

        return background;
    }


    /**
     * Inserts at the top and notifies only that insertion; rows already bound keep the positions
     * captured in their click listeners until they are bound again.
     */
    public void addItem(Subscription post) {
        posts.add(0, post);
        notifyItemInserted(0);
    }


    public void setOnItemClickListener(PostAdapter3.OnItemClickListener l) {
        this.listener = l;
    }

    /**
     * Removes every item whose id equals id, notifying each removal. After a removal, i is stepped
     * back so the element that shifted into slot i is checked next; e.g. ids [5, 5, 7] with id 5
     * remove index 0 twice and leave [7].
     */
    public void removeById(Long id) {
        for (int i = 0; i < posts.size(); i++) {
            Subscription item = posts.get(i);
            if (item.getId().equals(id)) {
                posts.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }


    /**
     * Items are matched by id. With no match, the list is unchanged and no change is notified.
     */
    public void updateItem(Subscription post)  {
        // Every matching slot is replaced and notified, not only the first.
        for (int i = 0; i < posts.size(); i++) {
            Subscription item = posts.get(i);
            if (item.getId().equals(post.getId())) {
                posts.set(i, post);
                notifyItemChanged(i);
            }
        }
    }


    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final Subscription post = posts.get(i);
        // The cast holds because onCreateViewHolder only ever creates PostViewHolder instances.
        final PostViewHolder viewHolder = (PostViewHolder) holder;
        bindTime(viewHolder, post);
        bindTexts(post, viewHolder);
        bindIcons(viewHolder, post,i);
        bindClickListener(post, viewHolder,i);
        bindShadow(viewHolder, i);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the root's layout_* attributes are not resolved
        // against the RecyclerView; the view type argument is ignored, so every row uses this one
        // layout.
        View v = View.inflate(viewGroup.getContext(), R.layout.x00011111010, null);
        return new PostViewHolder(v);
    }

    /**
     * Receives row taps, with the tapped view, and trash-button taps, each with the position the
     * row had when it was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(Subscription post, View v, int i);
        void onDeleteClick(Subscription post, int i);
    }

    /**
     * Looks up the row's containers once per created view; the bind methods then clear and refill
     * them on every bind. A field whose id is missing from the layout stays null.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final LinearLayout contentItem;
        final RelativeLayout iconFront;
        final RelativeLayout iconContent;
        final LinearLayout timeLayout;
        final LinearLayout contentLayout;
        final ImageView attachment;

        public PostViewHolder(final View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            contentItem = (LinearLayout) itemView.findViewById(R.id.content_item);
            iconFront = (RelativeLayout) itemView.findViewById(R.id.icon_front);
            iconContent = (RelativeLayout) itemView.findViewById(R.id.icon_content);
            timeLayout = (LinearLayout) itemView.findViewById(R.id.ll_time);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
            attachment = (ImageView) itemView.findViewById(R.id.attachment);
        }
    }
}
