/*
 * Builds an avatar inside a given RelativeLayout by emptying it and adding a round icon plus small
 * square badges pinned to the icon's bottom end corner. Both constructors do all their work while
 * the object is being built, and the object keeps no instance state. sizeSpec picks a row of
 * sizeTable by the enum constant's name, and its text columns are parsed as dp values and
 * converted to pixels with the screen density. The contact constructor shows one of three things:
 * a fixed drawable for a few reserved addresses, a picture loaded by Glide when a URL is given, or
 * one initial. It then adds a provider badge and a selection badge that share one tinted circle
 * background. The group constructor adds only an initial on an accent circle and the selection
 * badge.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.nauta.R;

import java.util.List;

/**
 * Callers use this class only for what construction does to the layout they pass in.
 */
public class AvatarBuilder {

    /**
     * Each constant name must be spelled exactly like column 0 of a sizeTable row, because
     * sizeSpec matches rows by String.valueOf of the constant.
     */
    public enum AvatarSize {
        SMALL, MEDIUM, LARGE, EXTRALARGE
    }

    /**
     * Picks the badge background tint. WHITE has no case of its own in either switch, so it
     * reaches the default branch and gets the white tint.
     */
    public enum AvatarColor {
        BLACK, GRAY, GRAYDARK, WHITE
    }


    // name, letter size, avatar size (dp), badge size (dp), badge end margin (dp)
    private static final String[][] sizeTable = {

            {"SMALL", "20", "40", "16", "-1"},
            {"MEDIUM", "24", "60", "21", "-1"},
            {"LARGE", "40", "90", "30", "4"},
            {"EXTRALARGE", "40", "120", "50", "9"},
    };



    /**
     * contactEmail must not be null, because equals and trim are called on it before any check.
     * url may be null or empty, and then the letter branch is used. color may be an AvatarColor or
     * an Integer color. Any other value, including null, leaves the circle drawable untinted.
     */
    public AvatarBuilder(Context context
            , String url
            , int defaultColor
            , String contactName
            , AvatarSize size
            , String contactEmail
            , RelativeLayout layout
            , Object color
            , boolean selected
            , View.OnClickListener clickListener) {
        RelativeLayout.LayoutParams params;

        boolean specialTreatment = false;

        // The reserved test uses contactEmail as given, while the icon branches below compare the
        // trimmed copy. An address with surrounding spaces is therefore not reserved, and it falls
        // through to the URL or letter branch.
        if ( contactEmail.equals("assistant@app.example")
            || contactEmail.equals("helpdesk@app.example")
                || contactEmail.equals("postbox@mail.example")
                || contactEmail.equals("team@mail.example")
                || contactEmail.endsWith("@staff.example")) specialTreatment = true;

        // Emptying the layout first means a second call on the same layout replaces the avatar
        // instead of stacking a second one. It also leaves only one child with the id image_avatar
        // for the badge rules to find.
        layout.removeAllViews();
        String first = contactEmail.trim();
        // Columns used: 1 is the letter size, 2 the icon side in dp, 3 the badge side in dp, 4 the
        // badge end margin in dp. For MEDIUM at density 2.0 this gives a 120 px icon and 42 px
        // badges.
        String[] sizeValues = sizeSpec(size);
        // Icono contacto
        int widthDp = Integer.valueOf(sizeValues[3]).intValue();
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp
                , context.getResources().getDisplayMetrics());
        // The margin can be negative. SMALL and MEDIUM use -1 dp, which is -2 px at density 2.0,
        // so the badges sit slightly past the icon's end edge. LARGE uses 4 dp, which is 8 px.
        int wPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(sizeValues[4]).intValue()
                , context.getResources().getDisplayMetrics());
        // This 3 dp inset keeps the badge image inside its circle background on every side.
        int padPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3
                , context.getResources().getDisplayMetrics());
        MaterialLetterIcon materialLetterIcon = new MaterialLetterIcon(context);
        ImageView avatarView;
        ImageView selectedView;

        int extraPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5
                , context.getResources().getDisplayMetrics());

        // Icono cuadro grande
        boolean PostSIJU = true;
        if (!first.equals("postbox@mail.example")) PostSIJU = false;
        if (PostSIJU) {
            // extraPx is already in pixels and is added to the size after conversion. At
            // density 2.0, LARGE becomes 180 + 10 = 190 px, against 180 px for other
            // addresses.
            params = new RelativeLayout.LayoutParams((int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Integer.valueOf(sizeValues[2]).intValue()
                            , context.getResources().getDisplayMetrics()) + extraPx,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Integer.valueOf(sizeValues[2]).intValue(),
                            context.getResources().getDisplayMetrics()) + extraPx);
        } else {
            params = new RelativeLayout.LayoutParams((int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(sizeValues[2]).intValue()
                            , context.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            Integer.valueOf(sizeValues[2]).intValue()
                            , context.getResources().getDisplayMetrics()));
        }
        // -1 is RelativeLayout.TRUE, which switches the rule on. The end margin of 13 is given in
        // pixels, unlike the dp-converted sizes around it.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.setMarginEnd(13);
        materialLetterIcon.setLayoutParams(params);
        // Only the icon gets the listener; taps on the badges are not handled here.
        if (clickListener != null) materialLetterIcon.setOnClickListener(clickListener);
        // Adapta imagen segun tipo usuario
        if (specialTreatment && (first.equals("assistant@app.example"))) {
            materialLetterIcon.setImageResource(R.drawable.ic_siju_icon_00_laura_500px);
            materialLetterIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            materialLetterIcon.setShapeType(0);
        } else if (specialTreatment && (first.equals("helpdesk@app.example"))) {
            materialLetterIcon.setImageResource(R.drawable.ic_siju_icon_staff_cuyo);
            materialLetterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            materialLetterIcon.setShapeType(0);
        } else if (specialTreatment && (first.equals("postbox@mail.example"))) {
            materialLetterIcon.setImageResource(R.drawable.ic_siju_icon_staff_posi);
            materialLetterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            materialLetterIcon.setShapeType(0);
        } else if (specialTreatment && (first.equals("team@mail.example"))) {
            materialLetterIcon.setImageResource(R.drawable.ic_siju_icon_staff_info);
            materialLetterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            materialLetterIcon.setShapeType(0);
        } else if (specialTreatment && (first.endsWith("@staff.example"))) {
            materialLetterIcon.setImageResource(R.drawable.ic_siju_icon_staff_cuyo);
            materialLetterIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            materialLetterIcon.setShapeType(0);
        } else if (url != null && !url.isEmpty()) {
            // Glide fills the icon asynchronously. An exception thrown while the request is being
            // set up is ignored, and since this branch never sets a letter, the icon then shows
            // neither picture nor initial.
            try {
                materialLetterIcon.setOval(true);
                Glide.with(context)
                        .load(url)
                        .fitCenter()
                        .into(materialLetterIcon);
                materialLetterIcon.setShapeType(0);
            } catch (Exception ex) {

            }
        } else {
            // Shows one initial of the trimmed address on a circle filled with defaultColor. The
            // letter is white when BitmapUtils.isDarkColor reports a dark fill, and the dark card
            // color otherwise, so it stays readable. The letter size comes from column 1, for
            // example 40 for LARGE.
            materialLetterIcon.setOval(true);
            materialLetterIcon.setShapeType(1);
            materialLetterIcon.setShapeColor(defaultColor);
            materialLetterIcon.setLetter(first);
            materialLetterIcon.setLetterColor(BitmapUtils.isDarkColor(defaultColor) ? ColorPalette.white : ContextCompat.getColor(context, R.color.cardview_dark_background));
            materialLetterIcon.setInitials(true);
            materialLetterIcon.setInitialsNumber(1);
            materialLetterIcon.setLetterSize(Integer.valueOf(sizeValues[1]).intValue());
        }
        // The badges' ALIGN_END and ALIGN_BOTTOM rules refer to this id, so the id must stay on
        // the icon and the icon must be a child of the same layout.
        materialLetterIcon.setId(R.id.image_avatar);
        layout.addView(materialLetterIcon);

        // Icono proveedor
        avatarView = new ImageView(context);
        // Square of the badge side. Its bottom is aligned with the icon's bottom, and its end sits
        // wPx in from the icon's end.
        params = new RelativeLayout.LayoutParams(
                widthPx,
                widthPx);
        params.setMarginEnd(wPx);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.addRule(RelativeLayout.ALIGN_END, R.id.image_avatar);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_avatar);
        avatarView.setLayoutParams(params);

        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setPadding(padPx, padPx, padPx, padPx);
        // getProviderIcon turns the trimmed address into a drawable resource id for the badge. A
        // new FriendStore is obtained on every build.
        FriendStore friendStore = FriendStore.newInstance(context);
        avatarView.setImageResource(friendStore.getProviderIcon(first));
        avatarView.setId(R.id.ico_avatar);

        // Icono seleccionado contacto
        selectedView = new ImageView(context);
        // These are the same rules and sizes as the provider badge, so both badges occupy the same
        // spot. The visibility rules at the end decide which one shows.
        params = new RelativeLayout.LayoutParams(
                widthPx,
                widthPx);
        params.setMarginEnd(wPx);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.addRule(RelativeLayout.ALIGN_END, R.id.image_avatar);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_avatar);
        selectedView.setLayoutParams(params);

        selectedView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        selectedView.setPadding(padPx, padPx, padPx, padPx);
        selectedView.setId(R.id.ico_selected);
        selectedView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siju_icon_chat_select));
        // One background is tinted here for both badges. On API 21 and later the tint goes through
        // DrawableCompat.wrap and setTint; on older versions a SRC_IN color filter is used. Both
        // paths call mutate() first, so other users of circle_blue are not recolored.
        Drawable background = ContextCompat.getDrawable(context, R.drawable.circle_blue);
        if (color instanceof AvatarColor) {
            switch ((AvatarColor) color) {
                case BLACK: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.darkText);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.darkText, PorterDuff.Mode.SRC_IN);
                    }
                }
                break;

                case GRAY: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.smoke);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.smoke, PorterDuff.Mode.SRC_IN);
                    }
                }
                break;

                case GRAYDARK:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.graphite);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.graphite, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                // Reached only by WHITE, since the other three constants have their own cases.
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.white);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
                    }
            }
        } else if (color instanceof Integer ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = DrawableCompat.wrap(background);
                DrawableCompat.setTint(background.mutate(), (int)color);
            } else {
                background.mutate().setColorFilter(((int)color), PorterDuff.Mode.SRC_IN);
            }
        }

        // Both badges get the same Drawable instance, so they always show the same tint.
        avatarView.setBackground(background);
        selectedView.setBackground(background);
        // Adding selectedView first places avatarView above it in drawing order.
        layout.addView(selectedView);
        layout.addView(avatarView);
        // Visibility is settled in two steps. Selection hides the provider badge, and a reserved
        // address then hides it regardless. The selection badge depends only on selected. For
        // example, selected=false with a reserved address leaves both badges invisible.
        if (selected) {
            avatarView.setVisibility(View.INVISIBLE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
        }
        avatarView.setVisibility((specialTreatment ? View.INVISIBLE : avatarView.getVisibility()));
        selectedView.setVisibility((selected ? View.VISIBLE : View.INVISIBLE));

    }

    /**
     * Builds a group avatar the same way as the contact constructor, but with no picture, reserved
     * addresses or provider badge. title must not be null, because its length is read. color
     * follows the same rules as in the contact constructor.
     */
    public AvatarBuilder(Context context, String title, List<Contact> selectedContacts
            , AvatarSize size, RelativeLayout layout, Object color, boolean selected, View.OnClickListener clickListener) {
        RelativeLayout.LayoutParams params;
        layout.removeAllViews();
        String[] sizeValues = sizeSpec(size);

        // Icono contacto
        int widthDp = Integer.valueOf(sizeValues[3]).intValue();
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp
                , context.getResources().getDisplayMetrics());
        int wPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(sizeValues[4]).intValue()
                , context.getResources().getDisplayMetrics());
        int padPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3
                , context.getResources().getDisplayMetrics());
        MaterialLetterIcon materialLetterIcon = new MaterialLetterIcon(context);
        ImageView selectedView;

        params = new RelativeLayout.LayoutParams((int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(sizeValues[2]).intValue()
                        , context.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        Integer.valueOf(sizeValues[2]).intValue()
                        , context.getResources().getDisplayMetrics()));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.setMarginEnd(13);
        materialLetterIcon.setLayoutParams(params);
        if (clickListener != null) materialLetterIcon.setOnClickListener(clickListener);

        // The fill is always the theme accent color. The letter color is chosen for contrast in
        // the same way as in the contact constructor's letter branch.
        int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        materialLetterIcon.setOval(true);
        materialLetterIcon.setShapeType(1);
        materialLetterIcon.setShapeColor(accentColor);
        // A title of three characters or fewer, for example "ab", is replaced by the fixed text
        // "ROOM". A title of four or more, for example "Team", is used as given.
        materialLetterIcon.setLetter(title.length() > 3 ? title : "ROOM");
        materialLetterIcon.setLetterColor(BitmapUtils.isDarkColor(accentColor) ? ColorPalette.white : ContextCompat.getColor(context, R.color.cardview_dark_background));
        materialLetterIcon.setInitials(true);
        materialLetterIcon.setInitialsNumber(1);
        materialLetterIcon.setLetterSize(Integer.valueOf(sizeValues[1]).intValue());
        materialLetterIcon.setId(R.id.image_avatar);
        layout.addView(materialLetterIcon);

        // Icono seleccionado contacto
        selectedView = new ImageView(context);
        params = new RelativeLayout.LayoutParams(
                widthPx,
                widthPx);
        params.setMarginEnd(wPx);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params.addRule(RelativeLayout.ALIGN_END, R.id.image_avatar);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_avatar);
        selectedView.setLayoutParams(params);

        selectedView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        selectedView.setPadding(padPx, padPx, padPx, padPx);
        selectedView.setId(R.id.ico_selected);
        selectedView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.siju_icon_chat_select));
        // This tinting is identical to the contact constructor's, including the mutate() before
        // tinting and the untinted circle for colors of other types.
        Drawable background = ContextCompat.getDrawable(context, R.drawable.circle_blue);
        if (color instanceof AvatarColor) {
            switch ((AvatarColor) color) {
                case BLACK: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.darkText);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.darkText, PorterDuff.Mode.SRC_IN);
                    }
                }
                break;

                case GRAY: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.smoke);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.smoke, PorterDuff.Mode.SRC_IN);
                    }
                }
                break;

                case GRAYDARK:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.graphite);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.graphite, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = DrawableCompat.wrap(background);
                        DrawableCompat.setTint(background.mutate(), ColorPalette.white);
                    } else {
                        background.mutate().setColorFilter(ColorPalette.white, PorterDuff.Mode.SRC_IN);
                    }
            }
        } else if (color instanceof Integer ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = DrawableCompat.wrap(background);
                DrawableCompat.setTint(background.mutate(), (Integer) color);
            } else {
                background.mutate().setColorFilter(((Integer)color), PorterDuff.Mode.SRC_IN);
            }
        }

        selectedView.setBackground(background);
        layout.addView(selectedView);
        // The group avatar has only the selection badge, and it shows only when selected is true.
        selectedView.setVisibility((selected ? View.VISIBLE : View.INVISIBLE));

    }


    /**
     * Linear search over the four rows, comparing each constant's name with column 0. A null
     * avatarSize becomes "null", matches no row, and falls back to the SMALL row. The array
     * returned is the table row itself, so callers must not modify it.
     */
    public static String[] sizeSpec(AvatarSize avatarSize) {
        for (String[] sizes : sizeTable) {
            if (sizes[0].equals(String.valueOf(avatarSize))) return sizes;
        }
        return sizeTable[0];
    }
}
