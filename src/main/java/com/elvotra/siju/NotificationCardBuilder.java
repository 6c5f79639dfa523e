/*
 * Builds a styled notification card at runtime and puts it in a target LinearLayout as that
 * layout's only child. addNotificationCard clears the target, creates a CardView holding a
 * RelativeLayout with an icon, a bold title and a description, and picks the background colour and
 * action buttons from the NotificationType. addButton appends each action button below the
 * description. All views are positioned with RelativeLayout rules that refer to fixed resource
 * ids, so the title, description and button ids must be set before the layout is measured.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Stateless helper: both methods are static and keep nothing between calls, so every call rebuilds
 * the card from scratch.
 */
public class NotificationCardBuilder {

    /**
     * Enumeración que indica los tipos de tarjeta de notificación.
     */
    public enum NotificationType {
        PERMISION,
        SUBSCRIPTION,
        TIP,
        DOWNLOAD_POST,
        DOWNLOAD_POST_WAIT,
        PURCHASE,
        ERROR_PURCHASE,
        SINCRONICE_CONTACT
    }


    /**
     * Añadir botón al layout destino.
     *
     * @param context         contexto
     * @param target          layout destino
     * @param text            texto del botón
     * @param idButton        id del botón
     * @param onClickListener acción al pulsar el botón
     */
    private static void addButton(final Context context, RelativeLayout target, String text, int idButton, View.OnClickListener onClickListener) {
        TextView buttonTextView;
        int padding;

        // Converts 5dp to pixels using the screen density, and the cast truncates; at density 2.0
        // this gives 10px, and at 1.5 it gives 7px (7.5 truncated).
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        buttonTextView = new TextView(context);
        buttonTextView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the button horizontally under the view whose id is notification_description, so
        // the description must already carry that id in the same RelativeLayout or the rule finds
        // no anchor.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.BELOW, R.id.notification_description);
        buttonTextView.setLayoutParams(params);
        buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        buttonTextView.setTextColor(ColorPalette.white);
        buttonTextView.setOnClickListener(onClickListener);
        CalligraphyUtils.applyFontToTextView(context, buttonTextView, "fonts/MyriadPro-Regular.ttf");
        // Applies bold on top of the typeface Calligraphy just set; the order matters because
        // setting the font afterwards would replace the bold style.
        buttonTextView.setTypeface(buttonTextView.getTypeface(), Typeface.BOLD);
        // Gives press feedback: ACTION_DOWN plays post_in and dims to 0.9 alpha, and any other
        // action, including MOVE, UP and CANCEL, restores full alpha and plays post_out.
        buttonTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.post_in));
                    v.setAlpha(0.9f);
                } else {
                    v.setAlpha(1.0f);
                    v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.post_out));
                }
                // Returning false leaves the event unconsumed, so the view still handles it and
                // the click listener set above still fires.
                return false;
            }
        });
        // The id lets callers and the DOWNLOAD_POST case find this button later, and lets another
        // button be anchored below it.
        buttonTextView.setId(idButton);
        buttonTextView.setText(text);
        target.addView(buttonTextView);
    }

    /**
     * Añadir una tarjeta de notificación, reemplazando el contenido del layout objetivo.
     *
     * @param context                 contexto
     * @param userSettings            ajustes (sin uso)
     * @param type                    tipo de notificación
     * @param iconRes                 icono de la notificación
     * @param title                   texto destacado
     * @param description             texto para descripción
     * @param backColor               color de fondo de la tarjeta (0 para el color por defecto)
     * @param targetLayout            layout objetivo
     * @param onClickOkButtonListener acción de los botones
     */
    public static void addNotificationCard(Context context, UserSettings userSettings, NotificationType type, int iconRes, String title, String description, int backColor, LinearLayout targetLayout, View.OnClickListener onClickOkButtonListener) {
        // Clears the target first, so repeated calls leave exactly one card rather than stacking
        // them.
        targetLayout.removeAllViews();
        int sizePx;

        //DECLARATIONS
        CardView cardView = new CardView(context);
        RelativeLayout internalLayout = new RelativeLayout(context);
        ImageView iconView = new ImageView(context);
        EmojiTextView textView = new EmojiTextView(context);
        EmojiTextView descriptionView = new EmojiTextView(context);

        //INITIALIZATION
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 2dp margin around the card; at density 3.0 this is 6px.
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        cardParams.setMargins(sizePx, sizePx, sizePx, sizePx);
        cardParams.gravity = Gravity.CENTER;

        cardView.setLayoutParams(cardParams);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // The 10dp value is reused as the corner radius in pixels, the form CardView.setRadius
        // expects.
        cardView.setRadius(sizePx);
        cardView.setCardElevation(0f);
        // Compat padding with zero elevation keeps the same inner spacing across platform
        // versions, and preventCornerOverlap insets the content so it does not draw over the
        // rounded corners.
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        LinearLayout.LayoutParams paramsInternalLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        internalLayout.setLayoutParams(paramsInternalLayout);
        cardView.addView(internalLayout);
        // The icon is a 60dp square with 10dp inner padding, so the drawable itself gets about
        // 40dp.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        iconParams.setMargins(sizePx, sizePx, sizePx, sizePx);
        // Centres the icon vertically within the card height, which the title, description and
        // buttons to its end determine.
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView.setLayoutParams(iconParams);
        iconView.setId(R.id.notification_icon);
        iconView.setPadding(padding, padding, padding, padding);
        internalLayout.addView(iconView);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Each case repeats the same title and description setup and differs only in background
        // colour and in which buttons are added. A type with no matching case adds the card with
        // only the empty icon view.
        switch (type) {
            case TIP:
            case DOWNLOAD_POST_WAIT:
            case DOWNLOAD_POST:
                iconView.setImageResource(iconRes);
                // A backColor of 0 selects the default magenta, so a fully transparent colour
                // (also 0) cannot be requested.
                if (backColor == 0) {
                    cardView.setCardBackgroundColor(ColorPalette.magenta);
                } else {
                    cardView.setCardBackgroundColor(backColor);
                }

                // No bottom padding on the title, so the description's own top padding sets the
                // gap between them.
                textView.setPadding(padding, padding, padding, 0);
                // END_OF puts the text after the icon and follows layout direction, so it stays
                // beside the icon in right-to-left locales.
                textParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                textView.setLayoutParams(textParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(ColorPalette.white);
                textView.setGravity(Gravity.START);
                textView.setText(title);
                textView.setId(R.id.notification_title);
                CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                internalLayout.addView(textView);

                descriptionView.setPadding(padding, padding, padding, padding);
                // The description sits under the title and also after the icon, which keeps both
                // text blocks in one column.
                descriptionParams.addRule(RelativeLayout.BELOW, R.id.notification_title);
                descriptionParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionView.setLayoutParams(descriptionParams);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setTextColor(ColorPalette.white);
                descriptionView.setGravity(Gravity.START);
                descriptionView.setText(description);
                descriptionView.setId(R.id.notification_description);
                CalligraphyUtils.applyFontToTextView(context, descriptionView, "fonts/MyriadPro-Regular.ttf");
                internalLayout.addView(descriptionView);

                // DOWNLOAD_POST_WAIT shows no action button. TIP gets "LO TENGO", and
                // DOWNLOAD_POST gets "DESCARGAR".
                if (NotificationType.DOWNLOAD_POST_WAIT != type) {
                    String okActionText = "DESCARGAR";
                    if (type == NotificationType.TIP) {
                        okActionText = "LO TENGO";
                    }
                    addButton(context, internalLayout, okActionText, R.id.btn_ok, onClickOkButtonListener);
                }
                // DOWNLOAD_POST also gets "IGNORAR". It shares the same listener as the first
                // button, so the two differ only by view id (btn_ok or btn_cancelar).
                if (type.equals(NotificationType.DOWNLOAD_POST)) {
                    addButton(context, internalLayout, "IGNORAR", R.id.btn_cancelar, onClickOkButtonListener);
                    // Looks up the button addButton just added to internalLayout, so the lookup
                    // finds it unless another child already uses that id.
                    TextView cancelTextView = (TextView) internalLayout.findViewById(R.id.btn_cancelar);
                    if (cancelTextView != null) {
                        RelativeLayout.LayoutParams cancelLayoutParams = (RelativeLayout.LayoutParams) cancelTextView.getLayoutParams();
                        // Adding a second BELOW rule replaces the one addButton set, so the cancel
                        // button moves from under the description to under btn_ok, stacking the
                        // two buttons.
                        cancelLayoutParams.addRule(RelativeLayout.BELOW, R.id.btn_ok);
                        cancelTextView.setLayoutParams(cancelLayoutParams);
                    }
                }
                break;
            case PERMISION:
                // This case ignores backColor and always uses magenta.
                cardView.setCardBackgroundColor(ColorPalette.magenta);
                iconView.setImageResource(iconRes);

                textView.setPadding(padding, padding, padding, 0);
                textParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                textView.setLayoutParams(textParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(ColorPalette.white);
                textView.setGravity(Gravity.START);
                textView.setText(title);
                textView.setId(R.id.notification_title);
                CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                internalLayout.addView(textView);

                descriptionView.setPadding(padding, padding, padding, padding);
                descriptionParams.addRule(RelativeLayout.BELOW, R.id.notification_title);
                descriptionParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionView.setLayoutParams(descriptionParams);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setTextColor(ColorPalette.white);
                descriptionView.setGravity(Gravity.START);
                descriptionView.setText(description);
                descriptionView.setId(R.id.notification_description);
                CalligraphyUtils.applyFontToTextView(context, descriptionView, "fonts/MyriadPro-Regular.ttf");
                internalLayout.addView(descriptionView);

                // A local declared in one switch case stays in scope for later cases, because the
                // whole switch is one block; later cases assign it before reading it.
                String okActionText = "PERMITIR";

                addButton(context, internalLayout, okActionText, R.id.btn_ok, onClickOkButtonListener);
                break;
            case PURCHASE:
            // ERROR_PURCHASE shares the styling but gets no button, so the card only displays the
            // message.
            case ERROR_PURCHASE:
                iconView.setImageResource(iconRes);
                if (backColor == 0) {
                    cardView.setCardBackgroundColor(ColorPalette.magenta);
                } else {
                    cardView.setCardBackgroundColor(backColor);
                }

                textView.setPadding(padding, padding, padding, 0);
                textParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                textView.setLayoutParams(textParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(ColorPalette.white);
                textView.setGravity(Gravity.START);
                textView.setText(title);
                textView.setId(R.id.notification_title);
                CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                internalLayout.addView(textView);

                descriptionView.setPadding(padding, padding, padding, padding);
                descriptionParams.addRule(RelativeLayout.BELOW, R.id.notification_title);
                descriptionParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionView.setLayoutParams(descriptionParams);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setTextColor(ColorPalette.white);
                descriptionView.setGravity(Gravity.START);
                descriptionView.setText(description);
                descriptionView.setId(R.id.notification_description);
                CalligraphyUtils.applyFontToTextView(context, descriptionView, "fonts/MyriadPro-Regular.ttf");
                internalLayout.addView(descriptionView);

                // Only PURCHASE gets a "SUSCRIBIRME" button.
                if (type.equals(NotificationType.PURCHASE)) {
                    okActionText = "SUSCRIBIRME";
                    addButton(context, internalLayout, okActionText, R.id.btn_ok, onClickOkButtonListener);
                }
                break;

            case SINCRONICE_CONTACT:
                // Like the PERMISION case, this one ignores backColor and always uses magenta,
                // with a single "SINCRONIZAR AHORA" button.
                cardView.setCardBackgroundColor(ColorPalette.magenta);
                iconView.setImageResource(iconRes);

                textView.setPadding(padding, padding, padding, 0);
                textParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                textView.setLayoutParams(textParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(ColorPalette.white);
                textView.setGravity(Gravity.START);
                textView.setText(title);
                textView.setId(R.id.notification_title);
                CalligraphyUtils.applyFontToTextView(context, textView, "fonts/MyriadPro-Regular.ttf");
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                internalLayout.addView(textView);

                descriptionView.setPadding(padding, padding, padding, padding);
                descriptionParams.addRule(RelativeLayout.BELOW, R.id.notification_title);
                descriptionParams.addRule(RelativeLayout.END_OF, R.id.notification_icon);
                descriptionView.setLayoutParams(descriptionParams);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setTextColor(ColorPalette.white);
                descriptionView.setGravity(Gravity.START);
                descriptionView.setText(description);
                descriptionView.setId(R.id.notification_description);
                CalligraphyUtils.applyFontToTextView(context, descriptionView, "fonts/MyriadPro-Regular.ttf");
                internalLayout.addView(descriptionView);

                okActionText = "SINCRONIZAR AHORA";
                addButton(context, internalLayout, okActionText, R.id.btn_ok, onClickOkButtonListener);
                break;
        }
        // The card is attached only after its whole view tree is built, so the target receives it
        // complete in a single addView.
        targetLayout.addView(cardView);
    }
}
