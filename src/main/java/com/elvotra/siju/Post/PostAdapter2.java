/*
 * Feeds a RecyclerView with post preview cards plus an optional footer that holds subscribe and
 * request-more buttons. A null entry in the item list selects the footer view type. Every other
 * entry is bound as a post card showing title, price with currency code, view count and thumbnail.
 * The footer's buttons are built in code by addButtons each time it is bound, replacing any
 * earlier copies. Taps go to an optional PostActionListener set through setListener. With no
 * listener set, cards still animate and refresh the list, but nothing is reported.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.Message2;
import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.constants.CurrencyLookup;
import com.elvotra.siju.nauta.R;

import java.text.DecimalFormat;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostAdapter2  extends RecyclerView.Adapter {

    /**
     * View type for non-null list entries; onCreateViewHolder inflates the post preview layout for
     * it.
     */
    private final int postViewType = 1;
    /**
     * View type for null list entries, which become the footer with the subscribe and request-more
     * bars.
     */
    private final int subscribeViewType = 0;
    private Context context;
    /**
     * Held as given; getItemCount and binding read it live, so changes to the caller's list appear
     * after a notify call.
     */
    private List<PostModel> items;
    private String label;
    /**
     * Passed back to the listener from both footer buttons.
     */
    private Message2 owner;
    /**
     * Optional; each click handler checks it for null before calling it.
     */
    private PostActionListener listener;

    public PostAdapter2(Context context, List<PostModel> items, Message2 owner, String label) {
        this.context = context;
        this.items = items;
        this.owner = owner;
        this.label= label;
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The check runs per position, so a null at any index renders a footer there, not only at
        // the end.
        return items.get(position) == null ? subscribeViewType : postViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder's class rather than the view type, relying on
        // onCreateViewHolder having built the matching holder for this position.
        if (holder instanceof LastItemViewHolder) {
            LastItemViewHolder itemHolder = (LastItemViewHolder) holder;
            addButtons(itemHolder.innerLayout);
        } else if (holder instanceof PostViewHolder) {
            final PostModel post = items.get(position);
            PostViewHolder itemHolder = (PostViewHolder) holder;
            itemHolder.title.setText(post.title);
            // The price always shows two decimals: 12.5 becomes "12.50" and 3 becomes "3.00", then
            // a space and the looked-up currency code are appended. DecimalFormat follows the
            // default locale, so the separator may be a comma.
            String value = new DecimalFormat("0.00").format(post.price);
            String currencyId = CurrencyLookup.currencyCode(post.currencyId);
            value = value.concat(" " + currencyId);
            itemHolder.price.setText(value);
            itemHolder.views.setText(String.valueOf(post.views));
            post.loadImage(context, itemHolder.thumbnail);
            // Anchors the title above the price view on every bind; the params object is edited in
            // place and set back so the view lays out again.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.title.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.price_post);
            itemHolder.title.setLayoutParams(params);
            // Both the view-count icon and the price icon below are loaded fresh and tinted brand
            // cyan on each bind.
            Drawable icon = ContextCompat.getDrawable(context,R.drawable.siju_icon_ojito);
            icon = BitmapUtils.tintDrawable(icon, ColorPalette.brandCyan);
            itemHolder.viewIcon.setImageDrawable(icon);
            icon = ContextCompat.getDrawable(context,R.drawable.siju_icon_precio);
            icon = BitmapUtils.tintDrawable(icon, ColorPalette.brandCyan);
            itemHolder.moneyIcon.setImageDrawable(icon);
            // Captures this post and its position as of this bind. After reporting the click it
            // calls notifyDataSetChanged, which rebinds every visible row.
            itemHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onPostClicked(post,position);
                    }
                    PostAdapter2.this.notifyDataSetChanged();
                }
            });

            // ACTION_DOWN plays the press-in animation; every other action, including MOVE, UP and
            // CANCEL, plays the release animation. Returning false leaves the event unconsumed, so
            // the click listener above still fires.
            itemHolder.card.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    if(action == MotionEvent.ACTION_DOWN){
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.post_in));
                    }else
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.post_out));
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than these two gets null.
        if (viewType == subscribeViewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.last_item_subscription, parent, false);
            return new LastItemViewHolder(itemView);
        } else if (viewType == postViewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.post_preview_item, parent, false);
            return new PostViewHolder(itemView);
        }
        return null;
    }

    /**
     * Looks up the card's views once so binding only sets their contents.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder{

        public TextView title;
        public TextView price;
        public TextView views;
        public ImageView thumbnail, viewIcon, moneyIcon;
        private RelativeLayout cardLayout;
        private CardView card;

        public PostViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.card_view);
            title = (TextView) view.findViewById(R.id.title_post);
            price = (TextView) view.findViewById(R.id.price_post);
            views = (TextView) view.findViewById(R.id.view_post);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            viewIcon = (ImageView) view.findViewById(R.id.ico_view);
            moneyIcon = (ImageView) view.findViewById(R.id.ico_money);
            cardLayout = (RelativeLayout) view.findViewById(R.id.rl_card);

        }

    }

    /**
     * Holds the container inside the footer card that addButtons fills on each bind.
     */
    public class LastItemViewHolder extends RecyclerView.ViewHolder{

        private RelativeLayout innerLayout;

        public LastItemViewHolder(View view) {
            super(view);
            innerLayout = (RelativeLayout) view.findViewById(R.id.rl_inCardView);
        }
    }

    /**
     * Hands the whole item list, including any null footer entries, and the owner to the listener.
     */
    View.OnClickListener viewMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener!=null){
                listener.onViewMoreClicked(items, owner);
            }
        }
    };

    /**
     * Reports a subscribe tap with only the owner; no post data is passed.
     */
    View.OnClickListener subscribeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener!=null){
                listener.onSubscribeClicked(owner);
            }
        }
    };

    /**
     * Rebuilds the footer: removes any existing subscribe and request-more bars by id and resizes
     * the thumbnail. It then adds a subscribe bar pinned to the bottom and a request-more bar
     * stacked above it, each with a centered label and an icon at its end. Removing first matters
     * because a recycled footer is bound again and would otherwise collect duplicate bars.
     */
    public void addButtons(RelativeLayout innerView){
        // Sizes are converted from dp to pixels and truncated by the cast; at density 2.0, 10dp
        // gives 20px of label padding.
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                context.getResources().getDisplayMetrics()
        );

        //removeViews
        RelativeLayout subscribe = (RelativeLayout) innerView.findViewById(R.id.subscribe);
        // On a freshly inflated footer neither bar exists yet, so both removals are skipped the
        // first time.
        if(subscribe != null){
            innerView.removeView(subscribe);
        }
        RelativeLayout viewMore = (RelativeLayout) innerView.findViewById(R.id.view_more);
        if(viewMore != null){
            innerView.removeView(viewMore);
        }
        // The footer layout must contain this thumbnail; it becomes a 40dp square, centered
        // horizontally, with a 20dp top margin.
        ImageView image = (ImageView) innerView.findViewById(R.id.thumbnail);

        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40,
                context.getResources().getDisplayMetrics()
        );

        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                context.getResources().getDisplayMetrics()
        );

        RelativeLayout.LayoutParams layoutImage = new RelativeLayout.LayoutParams(size, size);
        layoutImage.setMargins(0, margin,0,0);
        layoutImage.addRule(RelativeLayout.CENTER_HORIZONTAL);

        image.setLayoutParams(layoutImage);

        subscribe = new RelativeLayout(context);
        RelativeLayout.LayoutParams subscribeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        subscribeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        subscribe.setLayoutParams(subscribeParams);
        subscribe.setClickable(true);
        // This id must be set, because the request-more bar's ABOVE rule refers to it.
        subscribe.setId(R.id.subscribe);
        subscribe.setOnClickListener(subscribeListener);
        subscribe.setBackgroundResource(R.drawable.bg_botton_rectangle_purple_dark);

        innerView.addView(subscribe);

        TextView subscribeTxt = new TextView(context);
        RelativeLayout.LayoutParams subscribeTxtParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        subscribeTxtParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        subscribeTxt.setLayoutParams(subscribeTxtParams);
        subscribeTxt.setText("Suscribirme");
        // The label's id is what the icon's END_OF rule targets, placing the icon right after the
        // text.
        subscribeTxt.setId(R.id.txt_subscribe);
        CalligraphyUtils.applyFontToTextView(context, subscribeTxt, "fonts/MyriadPro-Regular.ttf");
        subscribeTxt.setPadding(padding, padding, padding, padding);
        subscribeTxt.setTextColor(ColorPalette.white);
        subscribeTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        subscribe.addView(subscribeTxt);

        int iconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                34,
                context.getResources().getDisplayMetrics()
        );
        int margenLeft = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5,
                context.getResources().getDisplayMetrics()
        );

        // The icon is created through a themed context so the Icon_Botton_Blue style applies. It
        // is a 34dp square with 5dp start and end margins.
        ImageView subscribeIcon = new ImageView(new ContextThemeWrapper(context, R.style.Icon_Botton_Blue), null, 0);
        RelativeLayout.LayoutParams subscribeIconParams = new RelativeLayout.LayoutParams(
                iconSize,
                iconSize
        );
        subscribeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        subscribeIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        subscribeIconParams.addRule(RelativeLayout.END_OF, R.id.txt_subscribe);
        subscribeIconParams.setMarginStart(margenLeft);
        subscribeIconParams.setMarginEnd(margenLeft);
        subscribeIcon.setLayoutParams(subscribeIconParams);
        subscribeIcon.setImageResource(R.drawable.ic_siju_icon_post_suscribirme);

        subscribe.addView(subscribeIcon);

        // The request-more bar repeats the subscribe bar's construction with its own id,
        // background, label and icon.
        viewMore = new RelativeLayout(context);
        viewMore.setClickable(true);
        viewMore.setId(R.id.view_more);
        viewMore.setBackgroundResource(R.drawable.bg_botton_rectangle_purple);
        RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Stacks this bar directly above the subscribe bar, which already carries R.id.subscribe
        // and sits at the parent's bottom.
        moreParams.addRule(RelativeLayout.ABOVE, R.id.subscribe);
        viewMore.setLayoutParams(moreParams);

        viewMore.setOnClickListener(viewMoreListener);
        innerView.addView(viewMore);

        // The label and icon variables are reused for the second bar; the first bar's views are
        // already attached, so reassigning the variables leaves them unchanged.
        subscribeTxt = new TextView(context);
        subscribeTxtParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT

        );
        subscribeTxtParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        subscribeTxt.setLayoutParams(subscribeTxtParams);
        CalligraphyUtils.applyFontToTextView(context, subscribeTxt, "fonts/MyriadPro-Regular.ttf");
        subscribeTxt.setText("Solicitar más");
        subscribeTxt.setId(R.id.txt_view_more);
        subscribeTxt.setPadding(padding, padding, padding, padding);
        subscribeTxt.setTextColor(ColorPalette.white);
        subscribeTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        viewMore.addView(subscribeTxt);

        subscribeIcon = new ImageView(new ContextThemeWrapper(context, R.style.Icon_Botton_Blue), null, 0);
        subscribeIconParams = new RelativeLayout.LayoutParams(
                iconSize,
                iconSize
        );
        subscribeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        subscribeIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        subscribeIconParams.addRule(RelativeLayout.END_OF, R.id.txt_view_more);
        subscribeIconParams.setMarginStart(margenLeft);
        subscribeIconParams.setMarginEnd(margenLeft);
        subscribeIcon.setLayoutParams(subscribeIconParams);
        subscribeIcon.setImageResource(R.drawable.ic_siju_icon_post_more);
        viewMore.addView(subscribeIcon);

        // The grey background goes on the container after both bars are added.
        innerView.setBackgroundColor(ColorPalette.paleGrey);

    }

    /**
     * One callback for card taps and one for each footer button; the adapter calls them only when
     * a listener is set.
     */
    public interface PostActionListener{
        void onPostClicked(PostModel post, int position);
        void onViewMoreClicked(List<PostModel> posts, Message2 owner);
        void onSubscribeClicked(Message2 user);
    }
}
