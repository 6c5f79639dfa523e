/*
 * Fills an existing horizontal row with price and extras controls in one of two layouts, chosen by
 * the green flag. The green layout builds an editable price entry. It has a blue price block
 * holding a tinted tag icon, a numeric field and a change button, followed by two equal image
 * buttons. The other layout is read-only. It splits the row in half: one half shows price,
 * currency, date and view count, and the other holds two fixed-size image buttons. The builder
 * keeps no references, so each view that matters gets a resource ID. Those IDs, found later under
 * priceRow, are the only way to reach the views. Both layouts reuse some of the same IDs, so
 * lookups by ID work whichever layout was built.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class PriceRowBuilder {

    /**
     * All construction happens in this constructor. The isDetail argument is not read anywhere in
     * the shown code.
     */
    public PriceRowBuilder(Context context, LinearLayout priceRow, boolean green, boolean isDetail) {

        LinearLayout.LayoutParams params;
        Drawable dr;
        // In this branch priceRow must already carry LinearLayout.LayoutParams, which means it
        // must already sit in a LinearLayout. Its params are cast and changed in place, so other
        // parent types would fail the cast.
        if (green) {
            //Margen totalParent **********************

            params = (LinearLayout.LayoutParams) priceRow.getLayoutParams();
            int margin20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.getResources().getDisplayMetrics());
            int margin15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.getResources().getDisplayMetrics());
            // The row gets a 20dp top margin and a 15dp right margin, with no left or bottom
            // margin.
            params.setMargins(0, margin20, margin15, 0);
            int heigth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, context.getResources().getDisplayMetrics());

            // Forces a fixed 52dp row height, which the child views' MATCH_PARENT heights then
            // fill.
            params.height = heigth;
            priceRow.setLayoutParams(params);

            //TotalLinearLayout ********************
            LinearLayout priceTotalLayout;
            priceTotalLayout = new LinearLayout(context);
            // A negative start margin of -3dp shifts the blue block slightly past the row's start
            // edge.
            int a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3f, context.getResources().getDisplayMetrics());
            // Weight 60 here, against 20 for each of the two buttons below, gives a 60:20:20 split
            // of the row width. For example, a 500px-wide row gives 300, 100 and 100 px, less
            // margins.
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 60f);
            params.setMarginStart(a);
            priceTotalLayout.setLayoutParams(params);
            priceTotalLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_price_blue));
            priceTotalLayout.setOrientation(LinearLayout.VERTICAL);
            priceRow.addView(priceTotalLayout);

            //PriceLayout ********************
            LinearLayout priceLayout;
            priceLayout = new LinearLayout(context);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            priceLayout.setLayoutParams(params);
            priceTotalLayout.addView(priceLayout);

            //Image
            int a30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.getResources().getDisplayMetrics());
            // This 10dp value is the tag icon's start margin. It is recomputed, unchanged, before
            // the image buttons use it as padding.
            int a10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
            ImageView priceTagImg = new ImageView(context);
            params = new LinearLayout.LayoutParams(a30, a30);
            params.gravity = Gravity.CENTER;
            params.setMarginStart(a10);
            priceTagImg.setLayoutParams(params);
            dr = ContextCompat.getDrawable(context, R.drawable.siju_icon_precio);
            // The icon is tinted white so that it shows against the blue background.
            dr = BitmapUtils.tintDrawable(dr, ColorPalette.white);
            priceTagImg.setImageDrawable(dr);
            priceLayout.addView(priceTagImg);

            //price
            EditText priceET = new EditText(context);
            // The price field is a fixed 73dp wide, so long numbers scroll inside it instead of
            // widening the block.
            a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73f, context.getResources().getDisplayMetrics());
            priceET.setLayoutParams(new LinearLayout.LayoutParams(a, ViewGroup.LayoutParams.MATCH_PARENT));
            priceET.setTextColor(ColorPalette.white);
            // Selecting all text on focus lets typing replace the previous price outright.
            priceET.setSelectAllOnFocus(true);
            CalligraphyUtils.applyFontToTextView(context, priceET, "fonts/MyriadPro-Regular.ttf");
            priceET.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            // The keyboard accepts digits, a sign and a decimal point, so negative and fractional
            // prices can be typed.
            priceET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            priceET.setBackgroundColor(ColorPalette.transparentA);
            // This is the same ID that the read-only branch gives its price TextView, so lookups
            // by ID find the price in either layout. The view type differs, though: EditText here
            // and TextView there.
            priceET.setId(R.id.post_price);
            priceLayout.addView(priceET);

            //Separator
            View separatorView = new View(context);
            a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
            params = new LinearLayout.LayoutParams(a, ViewGroup.LayoutParams.MATCH_PARENT);
            // The variable a is reused, now as 5dp. The separator first gets 3dp margins on all
            // sides, and then its start margin is overridden to 5dp.
            a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
            int a3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics());
            params.setMargins(a3, a3, a3, a3);
            params.setMarginStart(a);
            separatorView.setLayoutParams(params);
            separatorView.setBackground(ContextCompat.getDrawable(context, R.drawable.grad_circle_primary_white));
            priceLayout.addView(separatorView);

            //PayButton
            Button payBtn = new Button(context);
            payBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            payBtn.setBackgroundColor(ColorPalette.transparentA);
            payBtn.setTextColor(ColorPalette.white);
            payBtn.setSingleLine(true);
            // The button gets no text or click listener here. The ID is its only handle.
            payBtn.setId(R.id.btn_money_change);
            priceLayout.addView(payBtn);

            int a5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
            a10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
            //ibtn
            ImageButton transpBtn;
            transpBtn = new ImageButton(context);
            transpBtn.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
            // These buttons are added to priceRow itself, not to the blue block, which is what
            // makes them share the row's weights with it.
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20f);
            params.setMarginStart(a5);
            transpBtn.setLayoutParams(params);
            transpBtn.setPadding(a10, a10, a10, a10);
            transpBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // No image is set on this button in this branch, unlike the matching button in the
            // read-only layout.
            transpBtn.setId(R.id.ext_transport);
            priceRow.addView(transpBtn);

            //ibtn
            ImageButton isNewBtn;
            isNewBtn = new ImageButton(context);
            isNewBtn.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20f);
            params.setMarginStart(a5);
            isNewBtn.setLayoutParams(params);
            isNewBtn.setPadding(a10, a10, a10, a10);
            isNewBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            isNewBtn.setId(R.id.ext_isnew);
            priceRow.addView(isNewBtn);

        } else {
            LinearLayout.LayoutParams params1;
            int a10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
            //Principal
            int a60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, context.getResources().getDisplayMetrics());
            int a5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());

            //TOTALLAYOUT ********************
            LinearLayout priceLayout;
            priceLayout = new LinearLayout(context);
            // Weight 50 here, against weight 50 for statsLayout2 below, splits the row into equal
            // halves.
            params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50f);
            priceLayout.setGravity(Gravity.CENTER);
            priceLayout.setLayoutParams(params1);
            // Vertical stacking puts the price line above the date-and-views line.
            priceLayout.setOrientation(LinearLayout.VERTICAL);
            priceRow.addView(priceLayout);

            //PriceRow! ********************
            LinearLayout priceLayout1;
            priceLayout1 = new LinearLayout(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            priceLayout1.setLayoutParams(params1);
            priceLayout1.setOrientation(LinearLayout.HORIZONTAL);
            priceLayout.addView(priceLayout1);

            //Image
            int a30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.getResources().getDisplayMetrics());
            ImageView priceTagImg = new ImageView(context);
            params1 = new LinearLayout.LayoutParams(a30, a30);
            priceTagImg.setLayoutParams(params1);
            // This changes the params object after it was set on the view. It still takes effect,
            // because the view holds that same object and the margins are applied at its first
            // layout.
            params1.setMargins(a5, a5, a5, a5);
            dr = ContextCompat.getDrawable(context, R.drawable.siju_icon_precio);
            // The icon is tinted cyan to match the price and currency text.
            dr = BitmapUtils.tintDrawable(dr, ColorPalette.brandCyan);
            priceTagImg.setImageDrawable(dr);
            priceLayout1.addView(priceTagImg);

            //price
            TextView priceTV = new TextView(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_VERTICAL;
            priceTV.setLayoutParams(params1);
            // Text sizes in this branch are given in dp rather than sp, so they do not scale with
            // the user's font-size setting.
            priceTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
            priceTV.setTextColor(ColorPalette.brandCyan);
            CalligraphyUtils.applyFontToTextView(context, priceTV, "fonts/MyriadPro-Regular.ttf");
            priceTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            priceTV.setPadding(5, 5, 5, 5);
            priceTV.setId(R.id.post_price);
            priceLayout1.addView(priceTV);

            //Currency
            TextView curencyTV = new TextView(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_VERTICAL;
            curencyTV.setLayoutParams(params1);
            curencyTV.setTextColor(ColorPalette.brandCyan);
            curencyTV.setTypeface(Typeface.DEFAULT_BOLD);
            curencyTV.setPadding(5, 5, 5, 5);
            curencyTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21f);
            // The currency view has no text here. Like the other views, it is reached through its
            // ID.
            curencyTV.setId(R.id.post_currency);
            priceLayout1.addView(curencyTV);

            //Date DateROW 2 ******************
            LinearLayout timeAndViewsLayout;

            timeAndViewsLayout = new LinearLayout(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Gravity END aligns this line's children to its end edge.
            timeAndViewsLayout.setGravity(Gravity.END);
            timeAndViewsLayout.setLayoutParams(params1);
            timeAndViewsLayout.setOrientation(LinearLayout.HORIZONTAL);
            priceLayout.addView(timeAndViewsLayout);

            //dateTV
            TextView timeTV = new TextView(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeTV.setLayoutParams(params1);
            timeTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            timeTV.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            timeTV.setGravity(Gravity.CENTER_VERTICAL);
            timeTV.setPadding(5, 5, 5, 5);
            CalligraphyUtils.applyFontToTextView(context, timeTV, "fonts/MyriadPro-Regular.ttf");

            timeTV.setId(R.id.post_date);
            timeAndViewsLayout.addView(timeTV);

            //separator
            View separatorView = new View(context);
            int a1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
            // A 1dp-wide vertical rule, as tall as the line, separates the date from the view
            // count.
            params1 = new LinearLayout.LayoutParams(a1, ViewGroup.LayoutParams.MATCH_PARENT);
            params1.setMargins(10, 0, 10, 0);
            separatorView.setLayoutParams(params1);
            separatorView.setBackgroundColor(ColorPalette.mist);
            timeAndViewsLayout.addView(separatorView);

            //imageV
            ImageView imgViews;
            imgViews = new ImageView(context);
            int a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.getResources().getDisplayMetrics());
            params1 = new LinearLayout.LayoutParams(a, a);
            params1.setMargins(a5, a5, a5, a5);
            imgViews.setLayoutParams(params1);
            imgViews.setImageResource(R.drawable.siju_icon_ojito);
            timeAndViewsLayout.addView(imgViews);

            //ViewsTV
            TextView viewsTV = new TextView(context);
            params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewsTV.setLayoutParams(params1);
            viewsTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            viewsTV.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            viewsTV.setGravity(Gravity.CENTER_VERTICAL);
            viewsTV.setPadding(5, 5, 5, 5);
            viewsTV.setId(R.id.post_views);
            CalligraphyUtils.applyFontToTextView(context, viewsTV, "fonts/MyriadPro-Regular.ttf");
            timeAndViewsLayout.addView(viewsTV);

            //statsLayout2
            LinearLayout statsLayout2;
            int a10dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
            // The second half of the row gets a 10dp end margin. Its content is aligned to the
            // end, so the two buttons sit flush right.
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 50f);
            statsLayout2 = new LinearLayout(context);
            statsLayout2.setGravity(Gravity.END);
            params.setMarginEnd(a10dp2);
            statsLayout2.setLayoutParams(params);
            statsLayout2.setOrientation(LinearLayout.HORIZONTAL);
            priceRow.addView(statsLayout2);

            //ibtn
            ImageView transpBttn = new ImageView(context);
            transpBttn.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
            // Unlike the weighted buttons in the green layout, these are fixed 60dp squares with
            // 5dp margins.
            params = new LinearLayout.LayoutParams(a60, a60);
            params.setMargins(a5, a5, a5, a5);
            transpBttn.setLayoutParams(params);
            transpBttn.setPadding(a10, a10, a10, a10);
            transpBttn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The transport button starts with its "on" image.
            transpBttn.setImageResource(R.drawable.ic_siju_icon_transp_on);
            transpBttn.setId(R.id.ext_transport);
            statsLayout2.addView(transpBttn);

            //ibtn
            ImageView isNewBttn = new ImageView(context);
            isNewBttn.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
            params = new LinearLayout.LayoutParams(a60, a60);
            params.setMargins(a5, a5, a5, a5);
            isNewBttn.setPadding(a10, a10, a10, a10);
            isNewBttn.setLayoutParams(params);
            isNewBttn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            isNewBttn.setId(R.id.ext_isnew);
            // The second button starts with the "off" transport image, not an image of its own.
            isNewBttn.setImageResource(R.drawable.ic_siju_icon_transp_off);
            statsLayout2.addView(isNewBttn);
        }
    }
}
