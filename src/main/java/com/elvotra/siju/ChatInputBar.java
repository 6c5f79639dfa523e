/*
 * Builds a chat input bar in code and adds it to the given RelativeLayout. The bar has a bottom
 * row of action buttons and a text field, a thin shadow strip above it, a record/send button at
 * the end, and a hidden strip for a finished voice note. Text edits, RecordView callbacks and
 * record-button clicks each switch the bar between showing the text row and hiding it for
 * recording, then forward the event to a ChatActionListener. The current InputState is a static
 * field, so every bar shares it, and both the constructor and resetLayout set it back to BLANK.
 * resetLayout finds the same views again by the ids assigned here, so it works only on a layout
 * this constructor has filled.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.OnRecordListener;
import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiEditText;

import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * One instance owns the views of one bar; the state that drives the bar lives in the static
 * inputState rather than in the instance.
 */
public class ChatInputBar {

	/**
	 * These views are kept as fields because the text watcher, the record callbacks and the delete
	 * button, all created in the constructor, show, hide or reconfigure them after construction.
	 */
	RecordButton recordButton;
	LinearLayout iconsLayout;
	EmojiEditText messageInput;
    LinearLayout slideTextLayout;
    ImageButton emojiButton;


    /**
     * The field is static, so all bars share one state and a new bar overwrites it. Listeners read
     * it through onInputStateChanged and onRecordClick, and in this class only BLANK and TYPING
     * are ever assigned to it.
     */
    private static InputState inputState = InputState.BLANK;
    enum InputState {
        TYPING,
        BLANK,
        RECORDING,
        RECORDTOSEND
    }

    /**
     * Receives every user action from the bar. Each call site checks the listener for null first,
     * so passing null is accepted and the events are simply dropped.
     */
    public interface ChatActionListener {
        void onCameraClick();
        void onRecordClick(InputState state);
        /**
         * sizeText is the label placed next to the delete icon after a recording, handed over so
         * the receiver can fill it in. time is the length formatted by formatTime as
         * minutes:seconds.
         */
        void onRecordFinished(TextView sizeText, String time);
        void onRecordStart();
        void onRecordCancel();
        void onContactClick();
        void onMentionClick();
        void onFileClick();
        void onEmojiClick();
        /**
         * Called from the text watcher before the bar changes its state, so the argument is the
         * state as it was before the edit.
         */
        void onInputStateChanged(InputState inputState);

    }


    /**
     * The hint is static and not final, so changing it affects bars built afterwards; the
     * constructor copies it into the text field's hint.
     */
    public static String defaultHint = "Escribe algo...";
    public static String searchHint = "¿Qué quieres buscar?";


	/**
	 * contactAddress must not be null, because it is compared with equals in several places,
	 * including inside the text watcher. Two fixed addresses change which buttons appear and
	 * whether the button can record. Every view built here ends up inside mLayout.
	 */
	public ChatInputBar(Context context, final String contactAddress, int backgroundColor, int tintColor, RelativeLayout mLayout, final ChatActionListener listener){

        // Clears any state left by a bar built earlier, since the field is static.
        inputState = InputState.BLANK;

        // Each size is given in dp (one in sp) and converted to pixels once for this screen's
        // density; for example, 55 dp at density 2.0 gives 110 px.
        final int chatBarHeight =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55F, context.getResources().getDisplayMetrics());

        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38F, context.getResources().getDisplayMetrics());

        int iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, context.getResources().getDisplayMetrics());
        int bigButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45F, context.getResources().getDisplayMetrics());
        int buttonPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.getResources().getDisplayMetrics());

        int chatSearchHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80f, context.getResources().getDisplayMetrics());
        // This is the distance the icon row is shifted by every animation below. resetLayout
        // recomputes the same 117 dp value, so the two must stay equal.
        final int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117f, context.getResources().getDisplayMetrics());

        int emojiWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.getResources().getDisplayMetrics());

        int middleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.getResources().getDisplayMetrics());
        int btnMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, context.getResources().getDisplayMetrics());


        int slideTextMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, context.getResources().getDisplayMetrics());
        int typeLayoutPaddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, context.getResources().getDisplayMetrics());



		// Holds the record view, the icon row, the emoji button and the voice-note strip. It is
		// pinned to the bottom of mLayout and is at least one bar height tall.
		final RelativeLayout rlTypeContent = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlTypeContentLayoutParam= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlTypeContentLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlTypeContent.setLayoutParams(rlTypeContentLayoutParam);
		rlTypeContent.setMinimumHeight(chatBarHeight);
		// The right padding of 48 dp (38 + 10) keeps the row's content back from the end side,
		// where the record button is laid over it in mLayout.
		rlTypeContent.setPadding(typeLayoutPaddingLeft, 0, (buttonHeight + buttonPadding), 0);
		// The id lets the shadow view below place itself directly above this container.
		rlTypeContent.setId(R.id.rl_type_content);
        rlTypeContent.setBackgroundColor(backgroundColor);
		mLayout.addView(rlTypeContent);

        View shadowView = new View(context);

        int shadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams shadowLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, shadowHeight);
        shadowLayoutParam.addRule(RelativeLayout.ABOVE, R.id.rl_type_content);

        shadowView.setLayoutParams(shadowLayoutParam);
        shadowView.setId(R.id.shadow);
        // Picks the dark or the light shadow drawable by comparing the bar background with
        // ColorPalette.darkText.
        shadowView.setBackgroundResource(backgroundColor == ColorPalette.darkText ? R.drawable.view_top_type_black : R.drawable.view_top_type_white);
        mLayout.addView(shadowView);


        int slideToCancelMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45F, context.getResources().getDisplayMetrics());


        // RecordView draws the slide-to-cancel text and the timer while the record button is held;
        // it is linked to the button through setRecordView further down.
        RecordView recordView = new RecordView(context);

        RelativeLayout.LayoutParams recordViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, chatBarHeight);
        recordViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        recordView.setSlideToCancelText("Desliza para cancelar");
        recordView.setSlideMarginRight(slideToCancelMarginLeft);
        recordView.setId(R.id.record_view);
        recordView.setLayoutParams(recordViewParams);
        rlTypeContent.addView(recordView);

        Drawable sendDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_enviar);
        sendDrawable = BitmapUtils.tintDrawable(sendDrawable, tintColor);

        Drawable recordDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_audio);
        recordDrawable = BitmapUtils.tintDrawable(recordDrawable, tintColor);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, context.getResources().getDisplayMetrics());

        recordButton = new RecordButton(context);
        recordButton.setId(R.id.btn_chat_send);
        // The button is a square one bar height wide, placed at the end and bottom of mLayout
        // rather than inside rlTypeContent, so it does not move when the row inside animates.
        RelativeLayout.LayoutParams recordBtnParams = new RelativeLayout.LayoutParams(chatBarHeight, chatBarHeight);
        recordBtnParams.setMarginEnd(margin);
        recordBtnParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        recordBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        recordButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        recordButton.setImageResource(R.drawable.ic_siju_icon_chat_audio);
        recordButton.setRecordView(recordView);
        // The button carries three icons: a tinted mic for recording, a white mic while recording
        // on Lollipop and later, and a tinted icon for its send mode.
        recordButton.setIconToRecord(recordDrawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            recordButton.setIconRecording(ContextCompat.getDrawable(context, R.drawable.ic_mic_white));

        recordButton.setIconToSend(sendDrawable);


        recordButton.setLayoutParams(recordBtnParams);
        recordButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);


        // Recording is off from the start for the helpdesk address. With listening off, taps go to
        // the OnRecordClickListener set at the end of this constructor instead of starting a
        // recording.
        recordButton.setListenForRecord(!contactAddress.equals("helpdesk@service.example"));
        mLayout.addView(recordButton);


        // A horizontal row holding the mention, contact, file and camera buttons, followed by the
        // text field. This row is what the animations shift and what the text watcher resizes.
        iconsLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.addRule(RelativeLayout.BELOW, R.id.shadow);
        iconsLayout.setId(R.id.ll_chat_icons);
        iconsLayout.setLayoutParams(iconLayoutParams);
        rlTypeContent.addView(iconsLayout);



        ImageButton arrobaButton = new ImageButton(context);
        arrobaButton.setId(R.id.btn_chat_arroba);
        // The mention button shows only for the assistant address. The contact, file and camera
        // buttons below are hidden for both the assistant and the helpdesk addresses, so those two
        // chats see no attachment buttons.
        arrobaButton.setVisibility(contactAddress.equals("assistant@service.example") ? View.VISIBLE : View.GONE);
        Drawable arrobaDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_laura_arroba);
        arrobaDrawable = BitmapUtils.tintDrawable(arrobaDrawable, tintColor);
        arrobaButton.setImageDrawable(arrobaDrawable);
        arrobaButton.setBackgroundResource(R.drawable.oval_btn_selector);


        // The mention button uses the larger 45 dp size with zero padding, unlike the padded 38 dp
        // buttons that follow.
        LinearLayout.LayoutParams arrobaButtonLayoutParams = new LinearLayout.LayoutParams(bigButtonHeight, bigButtonHeight);
        arrobaButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        arrobaButton.setLayoutParams(arrobaButtonLayoutParams);
        arrobaButton.setPadding(0, 0, 0, 0);


        arrobaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onMentionClick();
            }
        });

        iconsLayout.addView(arrobaButton);

        ImageButton contactButton = new ImageButton(context);
        contactButton.setId(R.id.btn_chat_contact);
        contactButton.setVisibility(!contactAddress.equals("assistant@service.example") && !contactAddress.equals("helpdesk@service.example")? View.VISIBLE : View.GONE);
        Drawable contactDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_contacto);
        contactDrawable = BitmapUtils.tintDrawable(contactDrawable, tintColor);
        contactButton.setImageDrawable(contactDrawable);
        contactButton.setBackgroundResource(R.drawable.oval_btn_selector);

        LinearLayout.LayoutParams contactButtonLayoutParams = new LinearLayout.LayoutParams(buttonHeight, buttonHeight);

        contactButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        contactButton.setLayoutParams(contactButtonLayoutParams);
        contactButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);


        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onContactClick();
            }
        });

        iconsLayout.addView(contactButton);


        // Built the same way as the contact button; only its icon and its listener callback
        // differ.
        ImageButton fileButton = new ImageButton(context);
        fileButton.setId(R.id.btn_chat_file);
        fileButton.setVisibility(!contactAddress.equals("assistant@service.example") && !contactAddress.equals("helpdesk@service.example") ? View.VISIBLE : View.GONE);
        Drawable thirdDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_adjunto);
        thirdDrawable = BitmapUtils.tintDrawable(thirdDrawable, tintColor);
        fileButton.setImageDrawable(thirdDrawable);
        fileButton.setBackgroundResource(R.drawable.oval_btn_selector);


        LinearLayout.LayoutParams fileButtonLayoutParams = new LinearLayout.LayoutParams(buttonHeight, buttonHeight);
        fileButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        fileButton.setLayoutParams(fileButtonLayoutParams);
        fileButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);


        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onFileClick();
            }
        });

        iconsLayout.addView(fileButton);


		ImageButton buttonCamera = new ImageButton(context);
		buttonCamera.setId(R.id.btn_chat_camera);
        buttonCamera.setVisibility(!contactAddress.equals("assistant@service.example") && !contactAddress.equals("helpdesk@service.example") ? View.VISIBLE : View.GONE);
		Drawable cameraDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_foto);
        cameraDrawable = BitmapUtils.tintDrawable(cameraDrawable, tintColor);
        buttonCamera.setImageDrawable(cameraDrawable);
		buttonCamera.setBackgroundResource(R.drawable.oval_btn_selector);

		LinearLayout.LayoutParams buttonCameraLayoutParams = new LinearLayout.LayoutParams(buttonHeight, buttonHeight);
		buttonCameraLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		buttonCamera.setLayoutParams(buttonCameraLayoutParams);
		buttonCamera.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);


        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onCameraClick();
            }
        });

		iconsLayout.addView(buttonCamera);
		
		
		// Added to iconsLayout last, so it sits after the buttons in the row and moves with them
		// whenever the row is animated.
		messageInput = new EmojiEditText(context);
		messageInput.setId(R.id.et_chat_message);
		LinearLayout.LayoutParams messageInputLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageInputLayoutParams.setMarginStart(middleMargin);
		messageInputLayoutParams.setMarginEnd(btnMargin);
		messageInput.setLayoutParams(messageInputLayoutParams);
		// Although this is set after setLayoutParams, it still applies, because the view keeps the
		// same params object and reads it at the next layout pass.
		messageInputLayoutParams.gravity = Gravity.CENTER_VERTICAL;


		messageInput.setMaxLines(3);
		messageInput.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
        messageInput.setBackgroundColor(ColorPalette.transparentA);
		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
        messageInput.setEmojiSize(emojiWidth);
		messageInput.setHint(defaultHint);
        messageInput.setTextColor(ColorPalette.mediumGrey);
        messageInput.setHintTextColor(ColorPalette.mediumGrey);

        messageInput.setSelectAllOnFocus(false);
        messageInput.setHighlightColor(ColorPalette.lightCyan);

        // Accepts multi-line text with sentence capitalisation, showing at most three lines.
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its full-screen editor in
        // landscape.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);


        // Switches the bar between the empty and the typing state
        messageInput.addTextChangedListener(new TextWatcher() {

			// Every edit, whether typed or set from code, passes through here and decides whether
			// the bar is BLANK or TYPING.
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {



                // The row's own params are changed in place and then set back, so the new width
                // and end margin take effect.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconsLayout.getLayoutParams();

                // The empty branch runs whenever the edit leaves the text empty, however many
                // characters were removed and including setText("").
                if (s.toString().isEmpty()) {
                    // Only a switch away from a non-blank state resizes the row and slides it
                    // back; later empty edits skip this step. For example, deleting the last
                    // character while TYPING gives a -30 dp end margin and, for ordinary contacts,
                    // animates the row from -117 dp back to 0.
                    if (inputState != InputState.BLANK) {

                        int mediumMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -30F, context.getResources().getDisplayMetrics());

                        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        layoutParams.setMarginEnd(mediumMargin);
                        iconsLayout.setLayoutParams(layoutParams);

                        if (!contactAddress.equals("assistant@service.example") && !contactAddress.equals("helpdesk@service.example"))
                            AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
                    }

                    // Reports the state before the next line changes it, so a switch out of TYPING
                    // passes TYPING to the listener.
                    if (listener != null)
                        listener.onInputStateChanged(inputState);

                    inputState = InputState.BLANK;

                    // With the text empty, the button can record again, except for the helpdesk
                    // address.
                    recordButton.setListenForRecord(!contactAddress.equals("helpdesk@service.example"));
                }
                else
                {
                    // Runs only when typing begins; further characters leave the layout alone
                    // while the state stays TYPING.
                    if (inputState != InputState.TYPING) {

                        int mediumMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, context.getResources().getDisplayMetrics());
                        int mediumMargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25F, context.getResources().getDisplayMetrics());
                        int mediumMargin3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -70F, context.getResources().getDisplayMetrics());

                        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        // The end margin depends on the contact: 25 dp for the helpdesk, 30 dp for
                        // the assistant and -70 dp otherwise. Only ordinary contacts, whose
                        // buttons are visible, get the slide on the next line.
                        layoutParams.setMarginEnd(contactAddress.equals("helpdesk@service.example") ? mediumMargin2 : contactAddress.equals("assistant@service.example") ? mediumMargin : mediumMargin3);
                        iconsLayout.setLayoutParams(layoutParams);

                        if (!contactAddress.equals("assistant@service.example") && !contactAddress.equals("helpdesk@service.example"))
                            AnimatorHelper.translateAnimate(iconsLayout, 0, -iconHeight, 300, null);
                    }


                    // As in the empty branch, the listener receives the state as it was before
                    // this edit.
                    if (listener != null)
                        listener.onInputStateChanged(inputState);

                    inputState = InputState.TYPING;

                    // While text is present the button does not record, so a tap reaches
                    // onRecordClick with state TYPING and the listener can send the text.
                    recordButton.setListenForRecord(false);
                }
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {



			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		iconsLayout.addView(messageInput);


        CalligraphyUtils.applyFontToTextView(context, messageInput, "fonts/MyriadPro-Regular.ttf");


        // Sits at the end of rlTypeContent, outside the animated row, so the recording callbacks
        // hide and show it separately.
        emojiButton = new ImageButton(context);
        emojiButton.setId(R.id.btn_chat_emoji);
        Drawable emojiDrawable = ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_emot);
        emojiDrawable = BitmapUtils.tintDrawable(emojiDrawable, tintColor);
        emojiButton.setImageDrawable(emojiDrawable);
        emojiButton.setBackgroundResource(R.drawable.oval_btn_selector);

        RelativeLayout.LayoutParams emojiButtonLayoutParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);

        emojiButtonLayoutParams.setMarginEnd(BitmapUtils.dpToPx(10));
        emojiButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        emojiButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        emojiButton.setLayoutParams(emojiButtonLayoutParams);
        emojiButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);


        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onEmojiClick();
            }
        });

        rlTypeContent.addView(emojiButton);

        // Strip for a finished voice note, holding the delete icon and the size label. It is
        // hidden until onFinish shows it and is hidden again by delete, cancel or a record-button
        // click.
        slideTextLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams slideTextLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slideTextLayout.setId(R.id.slideText);
        slideTextLayout.setVisibility(View.GONE);
        slideTextLayoutParams.setMarginStart(slideTextMargin);
        slideTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        slideTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        slideTextLayout.setLayoutParams(slideTextLayoutParams);
        rlTypeContent.addView(slideTextLayout);


        ImageView deleteButton = new ImageView(context);
        deleteButton.setId(R.id.delete_button);
        LinearLayout.LayoutParams deleteButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Drawable wastedDrawable = ContextCompat.getDrawable(context, R.drawable.siju_icon_papelera);
        wastedDrawable = BitmapUtils.tintDrawable(wastedDrawable, ColorPalette.red);

        deleteButton.setImageDrawable(wastedDrawable);
        deleteButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        deleteButton.setLayoutParams(deleteButtonLayoutParams);
        deleteButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        deleteButton.setBackgroundResource(R.drawable.oval_btn_selector);


        // Discards a finished recording. It undoes the slide from onStart, restores the text field
        // and the emoji button, turns recording back on and hides this strip, then calls
        // onRecordCancel.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                recordButton.setListenForRecord(true);
                slideTextLayout.setVisibility(View.GONE);
                if (listener != null)
                    listener.onRecordCancel();

            }
        });

        slideTextLayout.addView(deleteButton);


        // Left empty here; it is handed to the listener in onRecordFinished so the receiver can
        // fill it in.
        TextView sizeText = new TextView(context);
        sizeText.setId(R.id.txtSize);
        sizeText.setTextColor(ColorPalette.dimGray);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams sizeTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sizeTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        sizeText.setLayoutParams(sizeTextLayoutParams);
        CalligraphyUtils.applyFontToTextView(context, sizeText, "fonts/MyriadPro-Regular.ttf");

        slideTextLayout.addView(sizeText);


        recordView.setCancelBounds(30);

        recordView.setSmallMicColor(Color.parseColor("#c2185b"));

        // Recordings shorter than one second end in onLessThanSecond instead of onFinish.
        recordView.setLessThanSecondAllowed(false);

        recordView.setSlideToCancelText("Desliza para cancelar");

        recordView.setCustomSounds(R.raw.record_start, R.raw.record_finished, 0);


        // These callbacks keep the row in step with recording. Start slides the row from 0 to
        // -iconHeight, while cancel and a too-short recording slide it back from -iconHeight to 0.
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.d("RecordView", "onStart");

                // Slides the row out and hides the text field and the emoji button, leaving the
                // bar to the RecordView's recording display.
                AnimatorHelper.translateAnimate(iconsLayout, 0f, -iconHeight, 300, null);
                messageInput.setVisibility(View.GONE);
                emojiButton.setVisibility(View.GONE);

                if (listener != null)
                    listener.onRecordStart();

            }

            // Restores everything onStart hid and also hides the voice-note strip, the same steps
            // the delete button takes.
            @Override
            public void onCancel() {
                Log.d("RecordView", "onCancel");
                AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                recordButton.setListenForRecord(true);
                slideTextLayout.setVisibility(View.GONE);
                if (listener != null)
                    listener.onRecordCancel();

            }

            // The row stays hidden after a finish. Turning listening off means the next tap on the
            // button goes to onRecordClick with the current state, which the listener can use to
            // send the note.
            @Override
            public void onFinish(long l) {
                //Stop Recording..
                String time = formatTime(l);
                Log.d("RecordView", "onFinish");
                Log.d("RecordTime", time);

                recordButton.setListenForRecord(false);
                slideTextLayout.setVisibility(View.VISIBLE);

                if (listener != null)
                    listener.onRecordFinished(sizeText, time);

            }

            @Override
            public void onLessThanSecond() {
                //limit > recording time
                Log.d("RecordView", "onLessThanSecond");

                // Tells the user to hold the button to record and release it to stop.
                Toast.makeText(context, "Presiona para grabar, suelta para detener", Toast.LENGTH_SHORT).show();

                AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                // Unlike onCancel, this leaves the voice-note strip alone, because onFinish did
                // not run.
                recordButton.setListenForRecord(true);
                if (listener != null)
                    listener.onRecordCancel();
            }
        });

        // Only logs when the discard animation ends; it changes no state.
        recordView.setOnBasketAnimationEndListener(new com.devlomi.record_view.OnBasketAnimationEnd() {
            @Override
            public void onAnimationEnd() {
                Log.d("RecordView", "Basket Animation Finished");

            }
        });


        // Runs only while listening is off, which happens after typing or after a finished
        // recording. It hands the listener the state first, then resets to BLANK and restores the
        // row; the text itself is not cleared here.
        recordButton.setOnRecordClickListener(new OnRecordClickListener() {
            @Override
            public void onClick(android.view.View v) {

                Log.d("RecordButton", "RECORD BUTTON CLICKED");


                if (listener != null)
                    listener.onRecordClick(inputState);

                // Set after the listener call, so the listener sees the state as it was at the
                // moment of the tap.
                inputState = InputState.BLANK;

                AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
                messageInput.setVisibility(View.VISIBLE);
                emojiButton.setVisibility(View.VISIBLE);
                // Recording comes back on, except for the helpdesk address, the same as in the
                // empty-text branch.
                recordButton.setListenForRecord(!contactAddress.equals("helpdesk@service.example"));
                slideTextLayout.setVisibility(View.GONE);


            }
        });
	}

    /**
     * Formats milliseconds as minutes:seconds by subtracting the whole minutes from the total
     * seconds. For example, 75000 ms gives 1 minute and 75 - 60 = 15 seconds, so "01:15". Parts of
     * a second are dropped, so 999 ms gives "00:00". Past 99 minutes the minutes field simply
     * widens, giving "100:00".
     */
    private String formatTime(long l) {


        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(l),
                TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));


        return hms;
    }


    /**
     * Restores the bar to its idle look without needing a ChatInputBar instance, by finding the
     * views through the ids the constructor assigned. mLayout must contain a bar built by the
     * constructor; otherwise the lookups return null and the calls below fail. Unlike the
     * constructor, it turns recording on for every contact.
     */
    public static void resetLayout(Context context, RelativeLayout mLayout) {

        final int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117f, context.getResources().getDisplayMetrics());

        View iconsLayout = mLayout.findViewById(R.id.ll_chat_icons);
        EmojiEditText messageInput = (EmojiEditText) mLayout.findViewById(R.id.et_chat_message);
        ImageButton emojiButton = (ImageButton) mLayout.findViewById(R.id.btn_chat_emoji);
        RecordButton recordButton = (RecordButton) mLayout.findViewById(R.id.btn_chat_send);
        LinearLayout slideTextLayout = (LinearLayout) mLayout.findViewById(R.id.slideText);

        inputState = InputState.BLANK;

        // Always animates the row from -iconHeight back to 0, whether or not it was slid out.
        AnimatorHelper.translateAnimate(iconsLayout, -iconHeight, 0, 300, null);
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        recordButton.setListenForRecord(true);
        slideTextLayout.setVisibility(View.GONE);

    }




}
