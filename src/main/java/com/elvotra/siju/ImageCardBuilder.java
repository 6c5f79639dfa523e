/*
 * Builds one rounded image card, fills it according to the requested card type, and appends it to
 * the given container, keeping no references to the views it creates. The container's orientation
 * sets how the card is sized and spaced. The chosen type decides what the card shows and what a
 * tap does: nothing, starting a capture, or opening the image. For a card with an image, a tap
 * opens an in-app preview or an external viewer, and an optional close badge reports taps through
 * OnCloseListener.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvotra.siju.Camera.CaptureActivity;
import com.elvotra.siju.Camera.ImagePreviewActivity;
import com.elvotra.siju.nauta.R;

import java.io.File;
import java.util.ArrayList;

public class ImageCardBuilder {

    public enum ImageCardType {BLANK, TOTAKEPICTURE, WITHIMAGE}

    /**
     * Everything happens here: the card exists only inside container once this returns. cardSize
     * is read as density-independent pixels and also as a layout weight.
     */
    public ImageCardBuilder(Activity activity, Context context, UserSettings account, ImageCardType type, String imagepath, LinearLayout container, OnCloseListener closeListener, boolean btnClose, float cardSize, boolean isBase64) {

        CardView card = new CardView(new ContextThemeWrapper(context, R.style.Post_ListImageCard), null, 0);
        int cardSize2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cardSize, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams cardparams;

        float margin1dp;
        if (container.getOrientation() == LinearLayout.HORIZONTAL) {
            // Horizontal containers share width by weight and use cardSize as a fixed height. For
            // example, cardSize 120 gives a height of 120dp and weight 120, so two such cards
            // split the row equally. Vertical containers share height by weight instead.
            cardparams = new LinearLayout.LayoutParams(0, cardSize2, cardSize);
            margin1dp = 4f;
        } else {
            cardparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, cardSize);
            margin1dp = 0f;
        }
        // Only cards in horizontal rows get spacing: 4dp on each side, which is 8px at density
        // 2.0. Vertical cards touch their neighbours.
        int a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin1dp, context.getResources().getDisplayMetrics());
        cardparams.setMargins(a, a, a, a);
        cardparams.gravity = Gravity.CENTER;


        card.setCardBackgroundColor(ColorPalette.white);
        card.setLayoutParams(cardparams);
        card.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics()));
        RelativeLayout cardContainer = new RelativeLayout(context);
        cardContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView imgImageCard;

        // Each case adds its own ImageView to cardContainer, and cardContainer is attached to the
        // card only after the switch.
        switch (type) {
            case BLANK:
                imgImageCard = new ImageView(new ContextThemeWrapper(context, R.style.Post_Picture_Icon_Image_Empty), null, 0);
                cardparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A blank card is a placeholder, so its taps do nothing.
                card.setOnClickListener(null);


                a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics());
                cardparams.setMargins(a, a, a, a);
                imgImageCard.setLayoutParams(cardparams);
                cardContainer.addView(imgImageCard);
                break;
            case TOTAKEPICTURE:
                imgImageCard = new ImageView(new ContextThemeWrapper(context, R.style.Post_Picture_Icon_Image_Empty), null, 0);
                cardparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics());
                cardparams.setMargins(a, a, a, a);
                imgImageCard.setLayoutParams(cardparams);
                cardContainer.addView(imgImageCard);

                imgImageCard.setImageResource(R.drawable.siju_icon_foto);
                int a10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
                imgImageCard.setPadding(a10, a10, a10, a10);
                card.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts capture with a fixed action string and the account's colour and
                        // shutter-sound preference. The other boolean flags are all passed as
                        // false.
                        CaptureActivity.startCaptureAction(context, "com.elvotra.siju.nauta.actions.send_image", false, account.getColor(), false, false, account.isSoundTakePicture(), false);

                    }
                });
                break;
            case WITHIMAGE:


                imgImageCard = new ImageView(new ContextThemeWrapper(context, R.style.Post_ImageBottonCard), null, 0);
                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                imgImageCard.setLayoutParams(imgParams);
                cardContainer.addView(imgImageCard);
                // This is the 25dp size of the close badge. The variable a is reused right after
                // for the badge's 5dp margin.
                a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, context.getResources().getDisplayMetrics());
                if (btnClose) {
                    ImageView imgClose = new ImageView(new ContextThemeWrapper(context, R.style.Icon_Small), null, 0);

                    imgParams = new RelativeLayout.LayoutParams(a, a);
                    a = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, context.getResources().getDisplayMetrics());
                    imgParams.setMargins(a, a, a, a);
                    // Pins the badge to the card's end corner above the image, which was added to
                    // the RelativeLayout first.
                    imgParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    imgClose.setLayoutParams(imgParams);
                    imgClose.setPadding(5, 5, 5, 5);
                    imgClose.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_blue));
                    imgClose.setImageResource(R.drawable.ic_close_white_24dp);
                    imgClose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener may be null, in which case the badge is still shown but
                            // does nothing.
                            if (closeListener != null)
                                closeListener.onClose();
                        }
                    });
                    cardContainer.addView(imgClose);
                }


                // Base64 data opens in the in-app preview; a file path opens in an external viewer
                if (isBase64) {
                    // With isBase64 set, imagepath holds encoded image bytes rather than a path.
                    // Flag 0 is Base64.DEFAULT.
                    byte[] imageAsBytes = Base64.decode(imagepath, 0);
                    Glide.with(context).load(imageAsBytes).fitCenter().into(imgImageCard);
                    // The preview receives the encoded string itself, not the decoded bytes.
                    card.setOnClickListener((View v) -> showImageGallery(imagepath, activity, v));
                } else {

                    Glide.with(context).load(imagepath).fitCenter().into(imgImageCard);
                    card.setOnClickListener((View v) -> openImage(context, imagepath, v));
                }

                // Returning false leaves the long press unconsumed.
                card.setOnLongClickListener((View v) -> onImageLongPress(v));

                break;
        }

        card.addView(cardContainer);
        container.addView(card);
    }

    private static boolean onImageLongPress(View v) {
        return false;
    }

    private static void openImage(Context context, String imagepath, View v) {


        String msg = "No se encuentra la imagen";
        try {
            Intent open = new Intent();
            open.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                open.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(imagepath));
            } else {
                uri = Uri.parse("file://" + imagepath);
            }
            open.setDataAndType(uri, "image/*");
            context.startActivity(open);
            // Returning here skips the toast on success.
            return;
        } catch (ActivityNotFoundException e) {
            msg = "No se encontro una app para abrir este archivo";
        } catch (NullPointerException e) {
        }
        // Reached after either caught exception. A missing viewer app replaces the default
        // message, while a NullPointerException keeps the "image not found" text.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the single image in a one-element list, because the preview screen takes a list.
     */
    private static void showImageGallery(String imagepath, Activity activity, View view) {
        ArrayList<String> imgs = new ArrayList<>();
        imgs.add(imagepath);
        ImagePreviewActivity.startPreview((activity), imgs);
    }

    public interface OnCloseListener {
        void onClose();
    }

}
