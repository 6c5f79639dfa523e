/*
 * Builds chat message bubbles, list rows, chips and screen containers, mostly in code. Each static
 * method returns a new view tree whose children are tagged with resource ids so that they can be
 * found again later. Sizes are written in dp or sp and converted to pixels with the context's
 * display metrics, and the cast to int truncates any fraction. createMessageBubble builds one
 * shared set of pieces (card, date text, message text, confirm and translate icons) and then uses
 * an integer view type to choose which parents receive them. No method keeps state between calls;
 * each needs only a Context for resources, theme and fonts.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.akashandroid90.imageletter.MaterialLetterIcon;
import com.elvotra.siju.nauta.R;
import com.pchmn.materialchips.views.ScrollViewMaxHeight;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds only static factories and no fields, so calls are independent and any call can be repeated
 * to get a new, unattached tree.
 */
public class LayoutBuilder {
    /**
     * Returns the root of one message row. The switch below decides which of the shared pieces are
     * attached and where. Because a view can have only one parent, each branch must add every
     * piece at most once.
     */
    public static View createMessageBubble(Context c,int getItemViewType){
        // Reads the user's message text size as a string preference. When it is missing or empty,
        // the size stays at 17.
        String sizeMessage = SettingsActivity.GeneralSettingsFragment.getStringPref(c,"textSizeMessagesKey");
        int textSizeInt = 17;
        // Integer.valueOf throws NumberFormatException for a non-numeric string, so the stored
        // preference must hold digits only.
        if(sizeMessage!=null && !sizeMessage.isEmpty()) textSizeInt = Integer.valueOf(sizeMessage);

        // dp values become pixels through applyDimension. At density 2.0, 6dp gives 12px of side
        // padding and 1dp gives 2px top and bottom; at 1.5 the 1dp becomes 1.5 and truncates to
        // 1px.
        int left=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,c.getResources().getDisplayMetrics());
        int top=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,c.getResources().getDisplayMetrics());
        RelativeLayout rootContainer = new RelativeLayout(c);
        rootContainer.setPadding(left,top, left, top);
        rootContainer.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // rl_container, icon_front and rl_content are the ids by which this row's parts are found
        // again. Type 19 rebuilds this hierarchy but keeps those ids.
        rootContainer.setId(R.id.rl_container);
        //create image front
        RelativeLayout rLayoutFront = new RelativeLayout(c);
        rLayoutFront.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        rLayoutFront.setId(R.id.icon_front);
        // The front box is added first and is empty here; nothing in this method positions the
        // content box relative to it.
        rootContainer.addView(rLayoutFront);
        //Create content
        RelativeLayout rLayoutContent = new RelativeLayout(c);
        rLayoutContent.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        rLayoutContent.setId(R.id.rl_content);
        rootContainer.addView(rLayoutContent);
        //initialize params message bubble
        int cardMinWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,c.getResources().getDisplayMetrics());
        int cardRadius=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,c.getResources().getDisplayMetrics());
        int cardElevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        // setCardElevation receives this 0dp result, not the 5dp computed on the line above.
        cardElevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0,c.getResources().getDisplayMetrics());
        int cardMaxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,c.getResources().getDisplayMetrics());
        int cardHorizontalPadding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,c.getResources().getDisplayMetrics());
        int cardVerticalPadding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,c.getResources().getDisplayMetrics());
        //initialize message bubble
        RelativeLayout.LayoutParams getParams=new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        CardView card=new CardView(c);
        card.setLayoutParams(getParams);
        card.setMinimumWidth(cardMinWidth);
        card.setId(R.id.cardView);
        card.setRadius(cardRadius);
        card.setPadding(cardHorizontalPadding,cardVerticalPadding,cardHorizontalPadding,cardVerticalPadding);
        card.setCardElevation(cardElevation);
        // With compat padding off and corner overlap prevention on, the 15dp corner radius is
        // applied directly to the card's bounds.
        card.setUseCompatPadding(false);
        card.setPreventCornerOverlap(true);
        // FRcardContent is the inner frame for the text-based types. Its date and message views
        // overlap in one FrameLayout and are told apart only by gravity.
        FrameLayout FRcardContent=new FrameLayout(c);
        FRcardContent.setBackgroundResource(R.color.transparent);
        FRcardContent.setPadding(cardHorizontalPadding,cardVerticalPadding,cardHorizontalPadding,cardVerticalPadding);
        FRcardContent.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
        card.addView(FRcardContent);
        int horizontalPaddingStatusView=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        int topPaddingStatusView=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15,c.getResources().getDisplayMetrics());
        int bottomPaddingStatusView=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,c.getResources().getDisplayMetrics());
        //Aqui el statusView o date of the message
        TextView statusView = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c,statusView, "fonts/MyriadPro-Regular.ttf");
        statusView.setId(R.id.message_date);
        // The date uses 4dp on the left, top and bottom and 5dp on the right. At density 2.0 that
        // is 8, 8, 10 and 8 px.
        statusView.setPadding(bottomPaddingStatusView,bottomPaddingStatusView,horizontalPaddingStatusView,bottomPaddingStatusView);
        statusView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        statusView.setTextColor(ColorPalette.iron);
        // The date text is 7 units smaller than the message text. With the default of 17 it is
        // drawn at 10dp while the message is 17sp.
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizeInt-7);
        FrameLayout.LayoutParams paramsDate = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        paramsDate.setMarginStart(BitmapUtils.dpToPx(5));
        statusView.setLayoutParams(paramsDate);
        // Bottom-right gravity pins the date into the lower right corner of the frame. The message
        // text sits left and vertically centred in the same frame.
        paramsDate.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        statusView.setLayoutParams(paramsDate);
        int hpaddingTextView=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
        int vpaddingTextView=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        int vpaddingTextView2=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,c.getResources().getDisplayMetrics());
        //Aqui el texto del mensaje
        EmojiTextView txtMessage = new EmojiTextView(c);
        txtMessage.setId(R.id.txtMessage);
        CalligraphyUtils.applyFontToTextView(c,txtMessage, "fonts/MyriadPro-Regular.ttf");
        FrameLayout.LayoutParams paramsTxtMsg = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        paramsTxtMsg.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        txtMessage.setLayoutParams(paramsTxtMsg);
        // 38 is passed unscaled. The default branch later replaces it with a density-scaled value,
        // and type 9 sets the same 38 again.
        txtMessage.setEmojiSize(38);
        txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSizeInt);
        // Type 5 gets 1dp vertical text padding; every other type gets 5dp. Horizontal padding is
        // 10dp for all types.
        txtMessage.setPadding(hpaddingTextView,(getItemViewType==5) ? vpaddingTextView2 : vpaddingTextView,hpaddingTextView,(getItemViewType==5) ? vpaddingTextView2 : vpaddingTextView);
        int defaultSizeIcon=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,c.getResources().getDisplayMetrics());
        ImageView ivConfirmSend = new ImageView(c);
        ivConfirmSend.setId(R.id.confirm_send);
        // The confirm icon is a 16dp square at the end of its parent, bottom-aligned to the card.
        // Types 4 and 6 change or depend on these same params, so the object is shared rather than
        // copied.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(defaultSizeIcon,defaultSizeIcon);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.cardView);
        ivConfirmSend.setLayoutParams(params);
        // A -1dp bottom margin with ALIGN_BOTTOM places the translate icon's bottom 1dp below the
        // card's bottom edge, which is 2px at density 2.0.
        int marginForBtnTranslate=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,-1,c.getResources().getDisplayMetrics());
        int paddingForBtnTranslate=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,c.getResources().getDisplayMetrics());
        ImageView ivTranslate = new ImageView(c);
        ivTranslate.setId(R.id.iv_translate);
        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(defaultSizeIcon,defaultSizeIcon);
        params2.addRule(RelativeLayout.ALIGN_END,R.id.cardView);
        params2.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.cardView);
        params2.setMargins(0,0,0,marginForBtnTranslate);
        ivTranslate.setLayoutParams(params2);
        ivTranslate.setPadding(paddingForBtnTranslate,paddingForBtnTranslate,paddingForBtnTranslate,paddingForBtnTranslate);
        // View.setElevation exists only from API 21. The guard keeps older devices from failing on
        // a missing method. On newer ones the 1px elevation draws the icon above siblings with
        // zero elevation.
        if(Build.VERSION.SDK_INT>=21){
            ivTranslate.setElevation(1);
        }
        // Only types 9, 10 and 11 break out of the switch and reach the shared tail below. Every
        // other case, including default, returns from inside its branch.
        switch (getItemViewType){
            case 9:
                // Type 9 uses no card: the confirm icon and the bare message text go straight into
                // the content layout, and the text's frame parameters are converted to
                // RelativeLayout ones when it is added.
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(txtMessage);
                txtMessage.setEmojiSize(38);
                txtMessage.setGravity(Gravity.CENTER_VERTICAL);
                break;
            // Type 18 is the plain card layout with the translate icon. The date is added to the
            // frame before the message text, so the text is drawn on top where the two overlap.
            case 18:
                rLayoutContent.addView(card);
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(ivTranslate);
                FRcardContent.addView(statusView);
                FRcardContent.addView(txtMessage);
                return rootContainer;
            case 4: {
                // The avatar is a 42dp square and matches the 42dp height given to the horizontal
                // container, so the chip is exactly one avatar tall.
                int getSize =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,42,c.getResources().getDisplayMetrics());
                int getWidth =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,42,c.getResources().getDisplayMetrics());
                int dpSizeAvatar =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,c.getResources().getDisplayMetrics());
                int dpSizeStrokeBorderAvatarVCard =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,c.getResources().getDisplayMetrics());
                // The confirm icon is added but the card is not. Its ALIGN_BOTTOM rule is
                // repointed to the chip container further down.
                rLayoutContent.addView(ivConfirmSend);
                LinearLayout llContainer = new LinearLayout(c);
                llContainer.setId(R.id.content);
                llContainer.setOrientation(LinearLayout.HORIZONTAL);
                llContainer.setBackgroundResource(R.drawable.backgroud_chip_contact);
                llContainer.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,getSize));
                // The chip container is horizontal; the avatar, name, date and add button are laid
                // out left to right in the order they are added.
                rLayoutContent.addView(llContainer);
                MaterialLetterIcon avatar = new MaterialLetterIcon(c);
                avatar.setId(R.id.avatar_contact_send);
                avatar.setLayoutParams(new LinearLayout.LayoutParams(getWidth,getSize));
                llContainer.addView(avatar);
                TextView contactName = new TextView(c);
                CalligraphyUtils.applyFontToTextView(c,contactName, "fonts/MyriadPro-Regular.ttf");
                contactName.setId(R.id.contact_name_vcard);
                contactName.setPadding(dpSizeAvatar,0,dpSizeAvatar,0);
                contactName.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                contactName.setTextColor(ColorPalette.iron);
                LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                nameParams.gravity=Gravity.CENTER_VERTICAL;
                contactName.setLayoutParams(nameParams);
                llContainer.addView(contactName);
                int add_btn_size =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,c.getResources().getDisplayMetrics());
                ImageButton add_btn =new ImageButton(c);
                add_btn.setId(R.id.add_button);
                LinearLayout.LayoutParams params3=new LinearLayout.LayoutParams(add_btn_size,add_btn_size);
                params3.gravity =Gravity.CENTER_VERTICAL;
                params3.setMargins(dpSizeStrokeBorderAvatarVCard,0,dpSizeStrokeBorderAvatarVCard,0);
                add_btn.setLayoutParams(params3);
                add_btn.setImageResource(R.drawable.ic_add_circle_black_24dp);
                final TypedValue value = new TypedValue();
                // resolveAttribute with resolveRefs true follows the theme attribute to a drawable
                // id, giving the add button the theme's standard pressed feedback background.
                c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                add_btn.setBackgroundResource(value.resourceId);
                statusView.setTextColor(ColorPalette.iron);
                // Adding the date here places it between the name and the add button.
                llContainer.addView(statusView);
                llContainer.addView(add_btn);
                // This cast is valid only after addView. Adding the date to a LinearLayout
                // replaces its FrameLayout params with LinearLayout ones, so moving this line
                // earlier would throw ClassCastException.
                LinearLayout.LayoutParams dateParams=(LinearLayout.LayoutParams)statusView.getLayoutParams();
                dateParams.gravity = Gravity.BOTTOM;
                statusView.setLayoutParams(dateParams);
                // params is still the confirm icon's own object. addRule with the same verb
                // replaces the earlier cardView anchor, so the icon now aligns to the chip's
                // bottom.
                params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.content);
                ivConfirmSend.setLayoutParams(params);
                return rootContainer;
            }
            case 6: {
                int padding_or_margin_lr = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                int padding_top_container = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
                // The play button is a 35dp square with 5dp padding on every side, which leaves a
                // 25dp area for its image.
                int play_btn_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,35,c.getResources().getDisplayMetrics());
                int padding_button_audio = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
                int padding_top_or_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
                int padding_top_status = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,c.getResources().getDisplayMetrics());
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(card);
                // The audio controls sit in a RelativeLayout inside the card, padded 10dp at the
                // sides and 5dp at the top with no bottom padding.
                RelativeLayout rl = new RelativeLayout(c);
                rl.setPadding(padding_or_margin_lr, padding_top_container, padding_or_margin_lr,0);
                rl.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                card.addView(rl);
                ImageButton ibtn = new ImageButton(c);
                ibtn.setId(R.id.playPause);
                ibtn.setPadding(padding_button_audio,padding_button_audio,padding_button_audio,padding_button_audio);
                ibtn.setLayoutParams(new RelativeLayout.LayoutParams(play_btn_size,play_btn_size));
                rl.addView(ibtn);
                // The chronometer is chained to the end of the play button, and the seek bar to
                // the end of the chronometer. All three are vertically centred in the row.
                Chronometer primera = new Chronometer(c);
                primera.setId(R.id.chronoPlay);
                // Reassigning params does not affect the confirm icon, which keeps the object it
                // was given earlier; only the local variable now points to new parameters.
                params=new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.END_OF, R.id.playPause);
                params.setMarginStart(padding_top_or_margin);
                primera.setLayoutParams(params);
                rl.addView(primera);
                SeekBar seekBar = new SeekBar(c);
                seekBar.setId(R.id.seekBar);
                // MATCH_PARENT width combined with END_OF lets the seek bar take up the rest of
                // the row after the chronometer.
                params=new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                params.setMarginStart(padding_top_or_margin);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.END_OF, R.id.chronoPlay);
                seekBar.setLayoutParams(params);
                rl.addView(seekBar);
                rl.addView(statusView);
                // The cast works because adding the date to rl converted its params to
                // RelativeLayout.LayoutParams. The date then sits under the seek bar at the row's
                // end.
                params = (RelativeLayout.LayoutParams)statusView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW,R.id.seekBar);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                statusView.setLayoutParams(params);
                // The top padding rises from 4dp to 8dp so the date sits lower under the seek bar;
                // the sides and bottom keep 4dp.
                statusView.setPadding(bottomPaddingStatusView,padding_top_status, bottomPaddingStatusView,bottomPaddingStatusView);
                return rootContainer;
            }
            case 14: {
                int paddingCard = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
                int fileIconWH =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,45,c.getResources().getDisplayMetrics());
                int marginFileIcon =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                int marginTop=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                // 63dp clears the 10dp start margin plus the 45dp file icon and leaves an 8dp gap
                // before the title and subtitle.
                int marginTopTV=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,63,c.getResources().getDisplayMetrics());
                int marginFileDownload =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(card);
                RelativeLayout relativeLayout = new RelativeLayout(c);
                relativeLayout.setPadding(paddingCard,paddingCard, paddingCard, paddingCard);
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                card.addView(relativeLayout);
                ImageView fileIcon = new ImageView(c);
                fileIcon.setId(R.id.fileIcon);
                params = new RelativeLayout.LayoutParams(fileIconWH,fileIconWH);
                params.setMarginStart(marginFileIcon);
                fileIcon.setLayoutParams(params);
                relativeLayout.addView(fileIcon);
                TextView title = new TextView(c);
                CalligraphyUtils.applyFontToTextView(c,title, "fonts/MyriadPro-Regular.ttf");
                // The title uses a library-provided id. The subtitle and the date both refer to
                // that same id in BELOW rules, so changing it means updating all three.
                title.setId(android.support.v4.R.id.title);
                title.setTypeface(title.getTypeface(),Typeface.BOLD);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                title.setTextColor(ColorPalette.iron);
                params=new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                // The title gets a 10dp top margin but the icon gets none, so the text block
                // starts a little lower than the icon.
                params.setMargins(marginTopTV,marginTop,0,0);
                title.setLayoutParams(params);
                relativeLayout.addView(title);
                TextView subtitle = new TextView(c);
                CalligraphyUtils.applyFontToTextView(c,subtitle, "fonts/MyriadPro-Regular.ttf");
                subtitle.setId(R.id.sub_sub_title);
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                subtitle.setTextColor(ColorPalette.iron);
                params=new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW,android.support.v4.R.id.title);
                params.setMargins(marginTopTV,0,0,0);
                subtitle.setLayoutParams(params);
                relativeLayout.addView(subtitle);
                int fileDownloadWH =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,c.getResources().getDisplayMetrics());
                ImageView fileDownload = new ImageView(c);
                fileDownload.setId(R.id.download);
                fileDownload.setImageResource(R.drawable.ic_siju_icon_flechadownload);
                params = new RelativeLayout.LayoutParams(fileDownloadWH,fileDownloadWH);
                // The download arrow is a 20dp square at the end of the box, vertically centred,
                // 10dp in from the edge.
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMarginEnd(marginFileDownload);
                fileDownload.setLayoutParams(params);
                relativeLayout.addView(fileDownload);
                relativeLayout.addView(statusView);
                // The cast is valid only after the addView above. The date is then placed under
                // the title at the box's end, level with the subtitle.
                params=(RelativeLayout.LayoutParams)statusView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW,android.support.v4.R.id.title);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                statusView.setLayoutParams(params);
                return rootContainer;
            }
            case 2: {
              rLayoutContent.addView(ivConfirmSend);
              rLayoutContent.addView(card);
                RelativeLayout rl2 = new RelativeLayout(c);
                rl2.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                card.addView(rl2);
                // The image fills a wrap-content box inside the card. With adjustViewBounds on,
                // the view's bounds follow the drawable's aspect ratio.
                SquareImageView standard_msg_img = new SquareImageView(c);
                standard_msg_img.setId(R.id.imageAttach);
                params=new RelativeLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);
                standard_msg_img.setLayoutParams(params);
                standard_msg_img.setAdjustViewBounds(true);
                rl2.addView(standard_msg_img);
                rl2.addView(statusView);
                // The date is pinned to the bottom end corner of the image with a 10dp end margin.
                // The card background drawable keeps it readable over the picture.
                params = (RelativeLayout.LayoutParams)statusView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMarginEnd(BitmapUtils.dpToPx(10));
                statusView.setLayoutParams(params);
                statusView.setBackgroundResource(R.drawable.card);
                LinearLayout ll = new LinearLayout(c);
                ll.setId(R.id.share_options);
                // The share options column is 50dp wide and vertically centred at the end of the
                // content layout, outside the card, as a sibling of the card.
                params = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(50),WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                ll.setLayoutParams(params);
                rLayoutContent.addView(ll);
                ImageButton btn_download_or_share = new ImageButton(c);
                btn_download_or_share.setId(R.id.share_or_download_image);
                // The share-or-download button is a 35dp square with a 5dp start margin, so it
                // sits inside the 50dp column.
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(BitmapUtils.dpToPx(35),BitmapUtils.dpToPx(35));
                btnParams.setMargins(BitmapUtils.dpToPx(5),0,0,0);
                btn_download_or_share.setLayoutParams(btnParams);
                btn_download_or_share.setBackgroundResource(R.drawable.oval_btn_light_selector);
                ll.addView(btn_download_or_share);
                return rootContainer;
            }
            case 19: {
                RelativeLayout rlCard = new RelativeLayout(c);
                rlCard.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                rlCard.setId(R.id.rl_card);
                // The content layout already has rootContainer as its parent. Removing all
                // children first is required, because adding it to rlCard while it still has a
                // parent throws IllegalStateException.
                rootContainer.removeAllViews();
                rootContainer.addView(rLayoutFront);
                rootContainer.addView(rlCard);
                rlCard.addView(rLayoutContent);
                rLayoutContent.addView(card);
                // ALIGN_PARENT_START is added to the card's existing params object, so the card
                // hugs the start of the content layout.
                getParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                card.setLayoutParams(getParams);
                ScrollViewMaxHeight svMax = new ScrollViewMaxHeight(c);
                svMax.setId(R.id.container);
                // The scroll view below the card is capped at 350dp. Taller recycler content then
                // scrolls inside it instead of growing the row.
                int getMaxHeightImage =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,350,c.getResources().getDisplayMetrics());
                svMax.setMaxHeight(getMaxHeightImage);
                params = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW,R.id.cardView);
                svMax.setLayoutParams(params);
                rLayoutContent.addView(svMax);
                int paddingRecycler =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,c.getResources().getDisplayMetrics());
                RecyclerView rvImage = new RecyclerView(c);
                rvImage.setPadding(0,paddingRecycler,0,paddingRecycler);
                rvImage.setId(R.id.result_post_recycler);
                rvImage.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                svMax.addView(rvImage);
                // The card keeps the standard frame of date plus message text; the image recycler
                // is added below the card, not inside it.
                FRcardContent.addView(statusView);
                FRcardContent.addView(txtMessage);
                return rootContainer;
            }
            case 10:
            case 11: {
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(card);
                int paddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,c.getResources().getDisplayMetrics());
                int paddingV = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                LayoutInflater inflater = LayoutInflater.from(c);
                // The indicator is inflated with the card as parent only so its XML layout
                // attributes are parsed. With attachToRoot false it is not added until the addView
                // below.
                final AVLoadingIndicatorView inflatable = (AVLoadingIndicatorView)inflater.inflate(R.layout.avloadingindication, card, false);
                inflatable.setId(R.id.ind_IsTyping);
                // The 10dp value goes to left and right and the 6dp value to top and bottom.
                inflatable.setPadding(paddingV,paddingLeft,paddingV,paddingLeft);
                RelativeLayout.LayoutParams botForIndParams = new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                inflatable.setLayoutParams(botForIndParams);
                card.addView(inflatable);
                // After the break, the shared tail adds the date to the content layout, outside
                // the card that holds the typing indicator.
                break;
            }
            case 15: {
                // Type 15 uses none of the shared pieces. It builds a back button, a title at its
                // end, and a chips scroller at the title's end.
                ImageButton btnBack = new ImageButton(c);
                btnBack.setId(R.id.back);
                RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                backParams.addRule(RelativeLayout.CENTER_VERTICAL);
                btnBack.setLayoutParams(backParams);
                rLayoutContent.addView(btnBack);
                int paddingTitle = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13,c.getResources().getDisplayMetrics());
                int marginTitle = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,c.getResources().getDisplayMetrics());
                TextView title = new TextView(c);
                CalligraphyUtils.applyFontToTextView(c,title, "fonts/MyriadPro-Regular.ttf");
                title.setId(android.support.v4.R.id.title);
                title.setPadding(0,paddingTitle,0,paddingTitle);
                title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
                titleParams.addRule(RelativeLayout.END_OF,R.id.back);
                titleParams.setMarginStart(marginTitle);
                titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(titleParams);
                rLayoutContent.addView(title);
                // The chips scroller is capped at 150dp, so many chips scroll rather than growing
                // the row.
                int maxHeightChips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,150,c.getResources().getDisplayMetrics());
                ScrollViewMaxHeight svMax = new ScrollViewMaxHeight(c);
                svMax.setId(R.id.container);
                svMax.setMaxHeight(maxHeightChips);
                RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
                svParams.addRule(RelativeLayout.END_OF,android.support.v4.R.id.title);
                svMax.setLayoutParams(svParams);
                rLayoutContent.addView(svMax);
                int paddingChips = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,c.getResources().getDisplayMetrics());
                RecyclerView rvChips = new RecyclerView(c);
                rvChips.setPadding(0,paddingChips,0,paddingChips);
                rvChips.setId(R.id.chips_recycler);
                rvChips.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                svMax.addView(rvChips);
                return rootContainer;
            }
            default:
                int sizeEmoji = 21;
                // Type 5 gets 26sp emoji instead of 21sp. The sp value is scaled to pixels, so at
                // scaled density 2.0 it becomes 52px instead of 42px.
                if(getItemViewType==5) sizeEmoji = 26;
                sizeEmoji =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sizeEmoji,c.getResources().getDisplayMetrics());
                rLayoutContent.addView(ivConfirmSend);
                rLayoutContent.addView(card);
                FRcardContent.addView(statusView);
                FRcardContent.addView(txtMessage);
                txtMessage.setEmojiSize(sizeEmoji);
                // The translate icon is added after the card, so on devices without elevation it
                // is drawn over the card's corner by child order.
                rLayoutContent.addView(ivTranslate);
                return rootContainer;
        }
        // Reached only by types 9, 10 and 11. The date is added directly to the content layout,
        // and its frame params are converted to RelativeLayout ones with no placement rules.
        rLayoutContent.addView(statusView);
        return rootContainer;
    }

    /**
     * Builds a contact row: a circular avatar beside a vertical stack of label and info text.
     * isList picks the larger variant in each case: 50dp against 40dp avatar, 20sp against 14sp
     * label, 16sp against 13sp info, and 10dp against 5dp vertical margin.
     */
    public static View createContactItem(Context c,boolean isList) {
        int pictureWH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,isList ? 50 : 40,c.getResources().getDisplayMetrics());
        int marginLeftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,c.getResources().getDisplayMetrics());
        int marginMid = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,c.getResources().getDisplayMetrics());
        int marginTopBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,isList ? 10 : 5,c.getResources().getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,c.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params;
        LinearLayout llContent = new LinearLayout(c);
        llContent.setId(R.id.content);
        llContent.setOrientation(LinearLayout.VERTICAL);
        // AbsListView.LayoutParams sets the row's size in advance for an adapter-based parent.
        llContent.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        //create layout for static items
        LinearLayout llTopContacts = new LinearLayout(c);
        llTopContacts.setId(R.id.id_contact_list);
        llTopContacts.setOrientation(LinearLayout.HORIZONTAL);
        llTopContacts.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        llContent.addView(llTopContacts);
        CircleImageView imageContact = new CircleImageView(c);
        imageContact.setId(R.id.avatar);
        params=new LinearLayout.LayoutParams(pictureWH,pictureWH);
        params.gravity=Gravity.CENTER_VERTICAL;
        // Only the avatar gets the 16dp start margin. The text stack has 16dp margins on both
        // sides, which separates it from the avatar.
        params.setMargins(marginLeftRight,0,0,0);
        imageContact.setLayoutParams(params);
        llTopContacts.addView(imageContact);
        LinearLayout linearVerContent  = new LinearLayout(c);
        linearVerContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        params2.setMargins(marginMid,marginTopBottom,marginMid,marginTopBottom);
        params2.gravity = Gravity.CENTER_VERTICAL;
        linearVerContent.setLayoutParams(params2);
        llTopContacts.addView(linearVerContent);
        TextView titleTextView = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c,titleTextView, "fonts/MyriadPro-Regular.ttf");
        titleTextView.setId(R.id.label);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,isList ? 20 : 14);
        params=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        titleTextView.setLayoutParams(params);
        linearVerContent.addView(titleTextView);
        TextView subTextView = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c,subTextView, "fonts/MyriadPro-Regular.ttf");
        subTextView.setId(android.support.v4.R.id.info);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,isList ? 16 : 13);
        // A 2dp top padding adds a small gap between the label and the info line.
        subTextView.setPadding(0,padding,0,0);
        params = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        subTextView.setLayoutParams(params);
        linearVerContent.addView(subTextView);

        return llContent;
    }

    /**
     * Inflates a ScrollView from XML and places a RelativeLayout inside it. That layout holds a
     * vertical content column with a button row below it.
     */
    public static ScrollView createScrollContainer(Context c){
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int dp26 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, c.getResources().getDisplayMetrics());
        // Inflated with a null root, so the XML root's layout parameters are not applied; the
        // caller's parent supplies params when the scroll view is attached.
        ScrollView scroll = (ScrollView) inflater.inflate(R.layout.scroll_view_content, null);
        RelativeLayout contentParent = new RelativeLayout(c);
        contentParent.setId(R.id.rl_content);
        contentParent.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        scroll.addView(contentParent);
        LinearLayout ll = new LinearLayout(c);
        ll.setId(R.id.ll_content);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);

        ll.setLayoutParams(params);
        ll.setOrientation(LinearLayout.VERTICAL);
        // 26dp of top padding pushes the first item of the content column down from the scroll
        // view's top edge.
        ll.setPadding(0, dp26, 0, 0);
        contentParent.addView(ll);
        RelativeLayout justifyButtons = new RelativeLayout(c);
        justifyButtons.setId(R.id.ll_btns);
        params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The button row sits below ll_content; since ll_content is MATCH_PARENT, its height
        // decides where the buttons start.
        params.addRule(RelativeLayout.BELOW, R.id.ll_content);
        justifyButtons.setLayoutParams(params);
        contentParent.addView(justifyButtons);
        return scroll;
    }

    /**
     * Stacks a header container, a 5dp status strip and the email list from top to bottom, with a
     * loading spinner centred over everything.
     */
    public static View createEmailsListView(Context c){
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setId(R.id.content);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        RelativeLayout statusContainer = new RelativeLayout(c);
        statusContainer.setId(R.id.rl_btns);
        RelativeLayout.LayoutParams getParams = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        statusContainer.setLayoutParams(getParams);
        parentLayout.addView(statusContainer);
        View status = new View(c);
        status.setId(R.id.status_conexion);
        // The status strip is a plain View 5dp tall, placed under the header container through the
        // rl_btns id.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT,size5);
        params.addRule(RelativeLayout.BELOW, R.id.rl_btns);
        status.setLayoutParams(params);
        parentLayout.addView(status);
        RecyclerView emails_list =new RecyclerView(c);
        emails_list.setId(R.id.emails_list);
        params = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        emails_list.setLayoutParams(params);
        // With clipToPadding off, list items can scroll into any padding set on the list later.
        // Motion event splitting is also off, so touches are not split between separate child
        // views.
        emails_list.setClipToPadding(false);
        emails_list.setMotionEventSplittingEnabled(false);
        parentLayout.addView(emails_list);
        // The spinner is inflated without a parent, so it has no layout params until addView
        // supplies RelativeLayout defaults. The cast below therefore must stay after addView, or
        // getLayoutParams returns null.
        ProgressBar progressBar = (ProgressBar)inflater.inflate(R.layout.progress_bar_loading,null);
        parentLayout.addView(progressBar);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(param);
        return parentLayout;
    }
    /**
     * Same pattern as the email list without the header or status strip: a full-size
     * RelativeLayout with the conversations list and a centred spinner.
     */
    public static View createConversationsListView(Context c){
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setId(R.id.content);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        RecyclerView list = new RecyclerView(c);
        list.setId(R.id.conversations_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        list.setLayoutParams(params);
        list.setClipToPadding(false);
        list.setMotionEventSplittingEnabled(false);
        parentLayout.addView(list);
        ProgressBar progressBar = (ProgressBar)inflater.inflate(R.layout.progress_bar_loading,null);
        parentLayout.addView(progressBar);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(param);
        return parentLayout;
    }

    /**
     * Same structure as the conversations view with a different list id, so each list can be found
     * separately.
     */
    public static View createRoomsListView(Context c){
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setId(R.id.content);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        RecyclerView list = new RecyclerView(c);
        list.setId(R.id.rooms_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        list.setLayoutParams(params);
        list.setClipToPadding(false);
        list.setMotionEventSplittingEnabled(false);
        parentLayout.addView(list);
        ProgressBar progressBar = (ProgressBar)inflater.inflate(R.layout.progress_bar_loading,null);
        parentLayout.addView(progressBar);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(param);
        return parentLayout;
    }

    /**
     * Builds the contacts screen: a list, a fast scroller stretched to the list's height along the
     * end edge, and a centred loading spinner.
     */
    public static View createContactsListView(Context c) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setId(R.id.content);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        RecyclerView list = new RecyclerView(c);
        list.setId(R.id.contact_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        list.setLayoutParams(params);
        list.setClipToPadding(false);
        list.setMotionEventSplittingEnabled(false);
        parentLayout.addView(list);
        FastScrollerView fastscroller = new FastScrollerView(c);
        fastscroller.setId(R.id.fastscroller);
        // MATCH_PARENT height together with ALIGN_TOP and ALIGN_BOTTOM on the list makes the
        // scroller span exactly the list's vertical extent.
        RelativeLayout.LayoutParams fastscrollerParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        fastscrollerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.contact_list);
        fastscrollerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        fastscrollerParams.addRule(RelativeLayout.ALIGN_TOP, R.id.contact_list);
        fastscroller.setLayoutParams(fastscrollerParams);
        parentLayout.addView(fastscroller);
        // As in the other list views, the spinner's params exist only after addView, so the cast
        // must follow it.
        ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.progress_bar_loading, null);
        parentLayout.addView(progressBar);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(param);
        return parentLayout;
    }

    /**
     * Returns an outer RelativeLayout wrapping a full-size vertical LinearLayout with the content
     * id, where rows can be added.
     */
    public static View createEmptyContainer(Context c) {
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout linear = new LinearLayout(c);
        linear.setId(R.id.content);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        parentLayout.addView(linear);
        return parentLayout;
    }

    /**
     * Builds a horizontal option row. Inside a RelativeLayout the icon is fixed at the end and the
     * one-line label fills the space before it.
     */
    public static View createOptionRow(Context c) {
        int size36 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, c.getResources().getDisplayMetrics());
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
        int padding5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
        LinearLayout linearLayout = new LinearLayout(c);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);
        RelativeLayout iconContainer = new RelativeLayout(c);
        iconContainer.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        linearLayout.addView(iconContainer);
        ImageView icon = new ImageView(c);
        icon.setId(android.support.v4.R.id.icon);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size36, size36);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        // The icon is a 36dp square with 10dp padding on each side, leaving 16dp for the image,
        // which CENTER_INSIDE scales down but never up.
        icon.setPadding(padding10, padding10, padding10, padding10);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setLayoutParams(params);
        iconContainer.addView(icon);
        TextView textView = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c, textView, "fonts/MyriadPro-Regular.ttf");
        textView.setId(R.id.option);
        textView.setFocusable(false);
        textView.setPadding(padding5, 0, padding5, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // START_OF the icon id keeps the MATCH_PARENT label from running under the icon.
        textViewParams.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textView.setLayoutParams(textViewParams);
        textView.setMaxLines(1);
        iconContainer.addView(textView);
        return linearLayout;
    }
    /**
     * Builds a 32dp-tall chip: a clickable outer box with the chip background, and an inner ripple
     * row holding a round avatar, a label and a delete button.
     */
    public static View createChipView(Context c){
        int size32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, c.getResources().getDisplayMetrics());
        int size24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, c.getResources().getDisplayMetrics());
        int padding8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, c.getResources().getDisplayMetrics());
        int padding4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, c.getResources().getDisplayMetrics());
        int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, c.getResources().getDisplayMetrics());

        RelativeLayout relative = new RelativeLayout(c);
        relative.setId(R.id.container);
        relative.setClickable(true);
        relative.setBackgroundResource(R.drawable.bg_chip_view);
        relative.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        LinearLayout linear = new LinearLayout(c);
        linear.setId(R.id.content);
        linear.setBackgroundResource(R.drawable.ripple_chip_view);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, size32));
        relative.addView(linear);

        CircleImageView circle = new CircleImageView(c);
        circle.setId(android.support.v4.R.id.icon);
        // The avatar is a 32dp square, the same as the row's height, so it fills the chip's full
        // height.
        circle.setLayoutParams(new LinearLayout.LayoutParams(size32, size32));
        linear.addView(circle);

        TextView textView = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c, textView, "fonts/MyriadPro-Regular.ttf");
        textView.setId(R.id.label);
        textView.setPadding(padding8, 0, 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(ColorPalette.nearBlack);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textViewParams);
        linear.addView(textView);

        ImageButton imageButton = new ImageButton(c);
        imageButton.setId(R.id.delete_button);
        imageButton.setImageResource(R.drawable.ic_cancel_grey_24dp);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size24, size24);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        // The delete button is 24dp with 4dp margins on each side, which makes it 32dp in total
        // along the row, matching the avatar's width.
        buttonParams.setMargins(padding4, 0, padding4, 0);
        imageButton.setLayoutParams(buttonParams);
        linear.addView(imageButton);
        return relative;
    }
    /**
     * Builds a card, vertically centred and inset 40dp on every side, that wraps a scroll view
     * holding a vertical container for option entries.
     */
    public static View createMessageOptionsView(Context c){

        int getHeightLinearLayoutForOptions =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32,c.getResources().getDisplayMetrics());
        int margin_msg_options_or_create_chat_message =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,c.getResources().getDisplayMetrics());

        RelativeLayout rootLayout = new RelativeLayout(c);
        rootLayout.setId(R.id.parent_layout);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        int chatOptionRadius=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,c.getResources().getDisplayMetrics());

        CardView card=new CardView(c);
        card.setId(R.id.content);
        // The card is clickable, so touches on it are handled there rather than passing on to
        // rootLayout behind it.
        card.setClickable(true);
        card.setRadius(chatOptionRadius);
        card.setUseCompatPadding(false);
        RelativeLayout.LayoutParams getParamsCard=new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        getParamsCard.setMargins(margin_msg_options_or_create_chat_message,margin_msg_options_or_create_chat_message,margin_msg_options_or_create_chat_message,margin_msg_options_or_create_chat_message);
        getParamsCard.addRule(RelativeLayout.CENTER_VERTICAL);
        card.setLayoutParams(getParamsCard);
        rootLayout.addView(card);
        //card content: scrollable list of options
        RelativeLayout rl = new RelativeLayout(c);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        card.addView(rl);
        ScrollView sv = new ScrollView(c);
        sv.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        rl.addView(sv);
        LinearLayout linearLayoutContatainer = new LinearLayout(c);
        linearLayoutContatainer.setId(R.id.llInsideScrollViewInMessageOption);
        linearLayoutContatainer.setOrientation(LinearLayout.VERTICAL);
        // The inner container has a fixed height of 32dp rather than wrap content.
        linearLayoutContatainer.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT,getHeightLinearLayoutForOptions));
        sv.addView(linearLayoutContatainer);
        return rootLayout;
    }

    /**
     * Builds a grid-style item: a 60dp icon tile centred horizontally with a name of up to three
     * lines centred beneath it.
     */
    public static View createIconNameItem(Context c) {
        int dp60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, c.getResources().getDisplayMetrics());
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
        int margin5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
        int width100 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, c.getResources().getDisplayMetrics());
        RelativeLayout rel = new RelativeLayout(c);
        rel.setPadding(margin5, margin5, margin5, margin5);
        rel.setId(R.id.container);
        rel.setLayoutParams(new AbsListView.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        ImageView iv = new ImageView(c);
        iv.setId(android.support.v4.R.id.icon);
        iv.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
        RelativeLayout.LayoutParams getParams = new RelativeLayout.LayoutParams(dp60, dp60);
        getParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 10dp of padding inside the 60dp tile leaves a 40dp area for the icon image over the
        // rounded blue background.
        iv.setPadding(padding10, padding10, padding10, padding10);
        iv.setLayoutParams(getParams);
        rel.addView(iv);

        TextView tv = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c, tv, "fonts/MyriadPro-Regular.ttf");
        tv.setId(R.id.name);
        tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams getParams2 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        getParams2.addRule(RelativeLayout.BELOW, android.support.v4.R.id.icon);
        getParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setLayoutParams(getParams2);
        tv.setMaxLines(3);
        rel.addView(tv);
        return rel;
    }

    /**
     * Builds a selectable subscription row: a 50dp icon on the start side with a title, and a
     * description under it, both placed after the icon.
     */
    public static View createSubscriptionTypeItem(Context c) {
        int size5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
        int width50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, c.getResources().getDisplayMetrics());
        int size2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, c.getResources().getDisplayMetrics());
        int size20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, c.getResources().getDisplayMetrics());
        RelativeLayout rel = new RelativeLayout(c);
        rel.setId(R.id.subscriptions_type_content);
        LinearLayout.LayoutParams getParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rel.setPadding(size5, size5, size5, size5);
        rel.setLayoutParams(getParams);
        final TypedValue value = new TypedValue();
        // The theme's selectableItemBackground is resolved to a drawable id so that the whole row
        // shows standard press feedback.
        c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        rel.setBackgroundResource(value.resourceId);
        ImageView iv = new ImageView(c);
        iv.setId(R.id.ico_type);
        iv.setBackgroundResource(R.drawable.bg_botton_rectangle_blue);
        RelativeLayout.LayoutParams getParams2 = new RelativeLayout.LayoutParams(width50, width50);
        getParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        iv.setPadding(size5, size5, size5, size5);
        iv.setLayoutParams(getParams2);
        rel.addView(iv);

        TextView tv = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c, tv, "fonts/MyriadPro-Regular.ttf");
        tv.setId(R.id.title_type);
        tv.setPadding(size2, size2, size2, size2);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        RelativeLayout.LayoutParams getParams3 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The title and description both use END_OF the icon with a 20dp start margin, so their
        // text starts at the same column.
        getParams3.addRule(RelativeLayout.END_OF, R.id.ico_type);
        getParams3.setMarginStart(size20);
        tv.setLayoutParams(getParams3);
        rel.addView(tv);


        TextView tv2 = new TextView(c);
        CalligraphyUtils.applyFontToTextView(c, tv2, "fonts/MyriadPro-Regular.ttf");
        tv2.setId(R.id.description_type);
        tv2.setPadding(size2, size2, size2, size2);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        RelativeLayout.LayoutParams getParams4 = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        getParams4.setMarginStart(size20);
        getParams4.addRule(RelativeLayout.BELOW, R.id.title_type);
        getParams4.addRule(RelativeLayout.END_OF, R.id.ico_type);
        tv2.setLayoutParams(getParams4);
        rel.addView(tv2);
        return rel;
    }
    /**
     * Wraps a single subscriptions list in a RelativeLayout that is wrap-content tall, with the
     * same clipping and touch settings as the other lists.
     */
    public static View createSubscriptionsListView(Context c) {
        RelativeLayout parentLayout = new RelativeLayout(c);
        parentLayout.setId(R.id.content);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        RecyclerView list = new RecyclerView(c);
        list.setId(R.id.subscriptions_list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.status_conexion);
        list.setLayoutParams(params);
        list.setClipToPadding(false);
        list.setMotionEventSplittingEnabled(false);
        parentLayout.addView(list);
        return parentLayout;
    }

    /**
     * Builds a favourites strip: a scroll view capped at 350dp holding a recycler whose height is
     * fixed at 30dp.
     */
    public static View createFavoritesView(Context c) {
        int size350 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, c.getResources().getDisplayMetrics());
        int size30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, c.getResources().getDisplayMetrics());
        RelativeLayout rootRl = new RelativeLayout(c);
        rootRl.setId(R.id.rl_container_fav);
        rootRl.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollViewMaxHeight svMax = new ScrollViewMaxHeight(c);
        svMax.setId(R.id.container);
        svMax.setMaxHeight(size350);
        svMax.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        rootRl.addView(svMax);

        RecyclerView rvImage = new RecyclerView(c);
        rvImage.setId(R.id.favorite_recycler);
        rvImage.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, size30));
        svMax.addView(rvImage);
        return rootRl;
    }

    /**
     * Builds one favourite entry: a vertical column with a square front box for an icon and a
     * bold, single-line name under it.
     */
    public static View createFavoriteItem(Context c) {
        int size5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, c.getResources().getDisplayMetrics());
        int size10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, c.getResources().getDisplayMetrics());
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, c.getResources().getDisplayMetrics());
        // size50 holds 60sp and size80 holds 5sp, both in pixels, so the column width is 60+5+5 =
        // 70sp. At scaled density 2.0 that is 120+10+10 = 140px.
        int size50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, c.getResources().getDisplayMetrics());
        int size80 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, c.getResources().getDisplayMetrics());
        LinearLayout linearLayout = new LinearLayout(c);
        linearLayout.setId(R.id.favorite_item);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(size50 + size80 + size80, WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        // The column has 15dp margins at the sides and 5dp at the top and bottom. The value stored
        // in size10dp is 15dp.
        linearLayoutParams.setMargins(size10dp, size5, size10dp, size5);
        linearLayout.setLayoutParams(linearLayoutParams);

        RelativeLayout rLayoutFront = new RelativeLayout(c);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size50, size50);
        // The front box is a 60sp square with a 5sp gap below it before the name.
        layoutParams.setMargins(0, 0, 0, size80);
        rLayoutFront.setLayoutParams(layoutParams);
        rLayoutFront.setId(R.id.icon_front);
        linearLayout.addView(rLayoutFront);

        EmojiTextView textView = new EmojiTextView(c);
        textView.setId(R.id.name);
        // The name is a single line that is cut with an ellipsis at its end when it is wider than
        // the 70sp column.
        textView.setSingleLine();
        CalligraphyUtils.applyFontToTextView(c, textView, "fonts/MyriadPro-Regular.ttf");
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(textViewLayoutParams);
        // The emoji size is the 16sp value converted to pixels, slightly larger than the 15sp
        // text, so emoji in names stand a bit taller than the letters.
        textView.setEmojiSize(fontSize);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setTextColor(ColorPalette.iron);
        linearLayout.addView(textView);
        return linearLayout;
    }
}
