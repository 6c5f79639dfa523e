/*
 * Fills a ListView with post preview cards. getView reuses or inflates the card layout, sizes the
 * card to the parent width, binds the visible fields through bindPostView, loads the thumbnail
 * through PostModel.loadImage, and wires a click listener plus a press animation. bindPostView
 * decides what the bottom of a card shows. Posts that are not the user's own, and the user's posts
 * with status 3, get price, currency and view count. The user's other posts hide those and get a
 * coloured status label whose text and colour come from the post. Click events are forwarded to an
 * optional OnPostItemClickListener.
 */
package com.elvotra.siju.Post;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.BitmapUtils;
import com.elvotra.siju.ColorPalette;
import com.elvotra.siju.constants.CurrencyLookup;
import com.elvotra.siju.nauta.R;

import java.text.DecimalFormat;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PostListAdapter extends BaseAdapter {

    private Context context;
    private List<PostModel> items;
    private OnPostItemClickListener listener;

    public PostListAdapter(Context context, List<PostModel> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Because list rows are recycled, the method must reset everything an earlier post may have
     * changed. Each time it rewrites the visibility of price, views and both icons, removes any
     * status label left in the inner layout, and re-anchors the title.
     */
    private void bindPostView(PostModel post, View convertView) {
        // The same ImageView variable is reused: first for the view-count icon, then for the price
        // icon. Later, each branch fetches the view-count icon again so both icons get the same
        // visibility.
        ImageView imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
        int thumbColor = ColorPalette.accentCyan;
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.siju_icon_ojito);

        drawable = BitmapUtils.tintDrawable(drawable, thumbColor);

        imageParamsView.setImageDrawable(drawable);

        imageParamsView = (ImageView) convertView.findViewById(R.id.ico_money);

        drawable = ContextCompat.getDrawable(context, R.drawable.siju_icon_precio);

        drawable = BitmapUtils.tintDrawable(drawable, thumbColor);

        imageParamsView.setImageDrawable(drawable);

        TextView priceView = (TextView) convertView.findViewById(R.id.price_post);
        TextView viewView = (TextView) convertView.findViewById(R.id.view_post);
        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_inCardView);
        TextView textView = (TextView) convertView.findViewById(R.id.title_post);
        // These are the title's own layout params, edited in place; RelativeLayout keeps one
        // anchor per rule verb, so each addRule(ABOVE, ...) below replaces the anchor a recycled
        // row had before.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();

        if (!post.isMe) {
            // The pattern always prints two decimals with no grouping, so a price of 12.5 becomes
            // 12.50, followed by a space and the currency code returned for currencyId.
            DecimalFormat formatPrecio = new DecimalFormat("0.00");
            priceView.setText(formatPrecio.format(post.price) + " " + CurrencyLookup.currencyCode(post.currencyId));
            viewView.setText(String.valueOf(post.views));
            viewView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
            imageParamsView.setVisibility(View.VISIBLE);

            imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
            imageParamsView.setVisibility(View.VISIBLE);

            params.addRule(RelativeLayout.ABOVE, R.id.price_post);
            textView.setLayoutParams(params);

            // A recycled row may still hold the label added for one of the user's own posts;
            // leaving it in place would keep it visible under this post.
            TextView status = (TextView) rl.findViewById(R.id.status);
            if (status != null) {
                rl.removeView(status);
            }

            // Returning early skips the status switch and the shared setLayoutParams at the end,
            // which is why the params are applied just above.
            return;
        }

        // Converts 3 density-independent pixels to whole device pixels for the label padding; at a
        // density of 2.0 this is 6, and the cast truncates fractions.
        final int number3dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, context.getResources().getDisplayMetrics());

        // Cleared before the switch so each branch starts from a row without a label; status 3
        // then adds none.
        TextView status = (TextView) rl.findViewById(R.id.status);
        if (status != null) {
            rl.removeView(status);
        }

        // Status 3 shows the same price and views line as other users' posts. Statuses 4, 5, 6 and
        // 7 differ only in the order of identical steps and add a 19sp label, while any other
        // value adds a 17sp label.
        switch (post.status) {
            case 3:
                DecimalFormat formatPrecio = new DecimalFormat("0.00");
                priceView.setText(formatPrecio.format(post.price) + " " + CurrencyLookup.currencyCode(post.currencyId));
                viewView.setText(String.valueOf(post.views));
                viewView.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.VISIBLE);
                imageParamsView.setVisibility(View.VISIBLE);

                imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
                imageParamsView.setVisibility(View.VISIBLE);

                params.addRule(RelativeLayout.ABOVE, R.id.price_post);
                break;
            case 4:
                viewView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
                imageParamsView.setVisibility(View.GONE);

                imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
                imageParamsView.setVisibility(View.GONE);

                // The label is built in code and pinned to the bottom of the inner layout. It gets
                // the fixed id R.id.status so later binds can find and remove it.
                status = new TextView(context);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                status.setLayoutParams(params2);
                status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                status.setText(post.getStatusText());
                status.setId(R.id.status);
                CalligraphyUtils.applyFontToTextView(context, status, "fonts/MyriadPro-Regular.ttf");
                status.setPadding(number3dp, number3dp, number3dp, number3dp);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                status.setTextColor(ColorPalette.white);
                status.setBackgroundColor(post.getStatusColor());
                rl.addView(status);

                // Puts the title directly above the new label instead of the price line.
                params.addRule(RelativeLayout.ABOVE, R.id.status);
                break;
            case 5:
            case 7:
                viewView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
                imageParamsView.setVisibility(View.GONE);

                imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
                imageParamsView.setVisibility(View.GONE);

                status = new TextView(context);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                status.setLayoutParams(params1);

                CalligraphyUtils.applyFontToTextView(context, status, "fonts/MyriadPro-Regular.ttf");
                status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                status.setText(post.getStatusText());
                status.setId(R.id.status);
                status.setPadding(number3dp, number3dp, number3dp, number3dp);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                status.setTextColor(ColorPalette.white);
                status.setBackgroundColor(post.getStatusColor());
                rl.addView(status);

                params.addRule(RelativeLayout.ABOVE, R.id.status);
                break;
            case 6:
                viewView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
                imageParamsView.setVisibility(View.GONE);

                imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
                imageParamsView.setVisibility(View.GONE);

                status = new TextView(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                status.setLayoutParams(layoutParams);
                status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                status.setText(post.getStatusText());
                status.setId(R.id.status);
                status.setPadding(number3dp, number3dp, number3dp, number3dp);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                status.setTextColor(ColorPalette.white);
                status.setBackgroundColor(post.getStatusColor());
                rl.addView(status);
                CalligraphyUtils.applyFontToTextView(context, status, "fonts/MyriadPro-Regular.ttf");

                params.addRule(RelativeLayout.ABOVE, R.id.status);
                break;
            default:
                viewView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
                imageParamsView.setVisibility(View.GONE);

                imageParamsView = (ImageView) convertView.findViewById(R.id.ico_view);
                imageParamsView.setVisibility(View.GONE);

                status = (TextView) rl.findViewById(R.id.status);
                if (status != null) {
                    rl.removeView(status);
                }

                status = new TextView(context);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                status.setLayoutParams(params3);
                status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                status.setText(post.getStatusText());
                status.setBackgroundColor(post.getStatusColor());
                status.setId(R.id.status);

                CalligraphyUtils.applyFontToTextView(context, status, "fonts/MyriadPro-Regular.ttf");

                status.setPadding(number3dp, number3dp, number3dp, number3dp);
                // The fallback label is two sp smaller than the labels of the known statuses.
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                status.setTextColor(ColorPalette.white);
                rl.addView(status);

                params.addRule(RelativeLayout.ABOVE, R.id.status);
                break;
        }

        // Applies the edited rules; setLayoutParams also requests a new layout.
        textView.setLayoutParams(params);
    }

    public PostModel getPost(int i) {
        // Returns null for a missing or empty list; any other out-of-range index throws from
        // List.get.
        return items == null || items.size() == 0 ? null : items.get(i);
    }

    public void setOnPostClickListener(OnPostItemClickListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return getPost(position);
    }

    public long getItemId(int position) {
        // Uses the post's database id; 0 is returned when there are no items.
        return items == null || items.size() == 0 ? 0 : items.get(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflated without a parent, and only when the list has no recycled row to reuse.
            convertView = inflater.inflate(R.layout.post_preview_item, null);
        }

        final PostModel post = this.getPost(position);

        final CardView cardView = (CardView) convertView.findViewById(R.id.card_view);
        final TextView titleView = (TextView) convertView.findViewById(R.id.title_post);
        final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);

        // The card's params are cast to RelativeLayout params, so the layout must keep the card
        // inside a RelativeLayout; its width is forced to MATCH_PARENT on every bind.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        cardView.setLayoutParams(params);

        // Binding runs before the title is set, since bindPostView only adjusts the title's
        // position, not its text.
        this.bindPostView(post, convertView);

        post.loadImage(this.context, thumbnail);

        titleView.setText(post.title);

        // position and post are captured per bind, so a recycled row always reports the post it
        // currently shows.
        cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PostListAdapter.this.listener != null) {
                    PostListAdapter.this.listener.onPostItemClick(post, position);
                }
            }
        });

        cardView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Context animContext;
                int animId;

                // Action 0 is MotionEvent.ACTION_DOWN, which plays the press-in animation; every
                // other action, including each move, up and cancel, plays the release animation.
                if (event.getAction() == 0) {
                    animContext = PostListAdapter.this.context;
                    animId = R.anim.post_in;
                } else {
                    animContext = PostListAdapter.this.context;
                    animId = R.anim.post_out;
                }

                v.startAnimation(AnimationUtils.loadAnimation(animContext, animId));

                // Returning false leaves the event unconsumed, so the card's click listener still
                // fires.
                return false;
            }
        });

        return convertView;
    }

    public interface OnPostItemClickListener {
        void onPostItemClick(PostModel post, int position);
    }
}
