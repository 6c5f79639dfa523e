/*
 * Builds, fills and animates a dialog that lists details of one Message2 as label and value rows.
 * The constructor calls show(), and the first show runs onCreate. onCreate puts an empty container
 * in place and calls buildLayout, which creates every row and stores the value views, dividers and
 * optional rows in fields. It then calls bindMessage (or bindEmail in EMAIL mode) to fill those
 * views and hide the rows that don't apply. The content slides in when created, and dismiss slides
 * it out before the real dismissal, so buildLayout must run before any binding writes into its
 * views.
 */
package com.elvotra.siju;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Shows information about a message: sender, time sent, size, recipients,
 * file name, status and original text.
 */
public class MessageInfoDialog extends Dialog {
    /**
     * Chooses which bind method onCreate runs. The constructor sets MESSAGE before calling show(),
     * so the dialog it builds is bound with bindMessage.
     */
    DialogMode mode;
    private LinearLayout contentLayout;
    /**
     * Display width in pixels, read once in the constructor and used as the slide distance for
     * both the enter and the exit animation.
     */
    private int screenWidth;
    /**
     * The context passed to the constructor, used to create every view and to resolve dip sizes in
     * buildLayout.
     */
    private Context activityContext;
    private Message2 message;
    /**
     * Value views created by buildLayout and filled by bindMessage; they are null until
     * buildLayout has run, and each buildLayout call replaces them.
     */
    private TextView senderView, fileNameView, statusView, originalTextView, toView, sentAtView, sizeView;
    /**
     * Optional rows that bindMessage hides when their data is absent.
     */
    private LinearLayout sizeLayout, originalTextLayout, fileLayout;
    /**
     * Dividers kept as fields; bindMessage hides senderDivider, fileDivider and
     * originalTextDivider together with their rows, while sentAtDivider always stays visible.
     */
    private View senderDivider, fileDivider, originalTextDivider, sentAtDivider;

    /**
     * The context must be an AppCompatActivity, because it is cast to one to become the owner
     * activity. Back presses and outside taps cancel the dialog, and cancelling goes through the
     * overridden dismiss, so the exit animation runs then as well.
     */
    private MessageInfoDialog(Context context, Message2 message, Contact contact) {
        super(context, R.style.Theme_Dialog);
        setOwnerActivity((AppCompatActivity) context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mode = DialogMode.MESSAGE;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        activityContext = context;
        this.message = message;
        // show() comes last because the first show runs onCreate. onCreate reads mode,
        // screenWidth, activityContext and message, so all of them must be set before this call.
        show();
    }

    /**
     * Returns a dialog that is already showing, since the constructor itself calls show().
     */
    static MessageInfoDialog create(Context context, Message2 message, Contact contact) {
        return new MessageInfoDialog(context, message, contact);
    }

    /**
     * Fills the value views from message and hides the rows that don't apply, relying on
     * buildLayout having created every field it touches. The user's own name comes from the
     * profile preference stored under SettingsActivity.nameKey(), and isMe decides whether it goes
     * in the sender or the recipient row.
     */
    private void bindMessage() {
        String currentUserName = ProfileActivity.ProfileSettingsFragment.getPref(getContext(), SettingsActivity.nameKey());

        statusView.setText(AboutTheme.statusDescription(message.isMe, message.state));
        // The original-text row shows message.message, and only when type is 1 and messageT is
        // non-null; in every other case the row and its divider are hidden.
        if(message.type == 1 && message.messageT != null){
            originalTextView.setText(message.message);
            originalTextDivider.setVisibility(View.VISIBLE);
            originalTextLayout.setVisibility(View.VISIBLE);
        }else{
            originalTextDivider.setVisibility(View.GONE);
            originalTextLayout.setVisibility(View.GONE);
        }
        // Without a room the message is one-to-one: the other party's name comes from getUser, and
        // isMe decides which side the current user's name goes on.
        if(message.getRoom() == null){
        if(message.isMe){
            senderView.setText(currentUserName);
            toView.setText(message.getUser(getContext()).name);
        }else{
            senderView.setText(message.getUser(getContext()).name);
            toView.setText(currentUserName);
        }
        }else{
            // Each room email is followed by a newline, so the emails [e1, e2] give "e1\ne2\n",
            // and an empty list gives an empty recipient text for an outgoing message.
            ArrayList<String> emails = message.getRoom().getEmails();
            String to = "";
            for (String email: emails) {
                to += email + "\n";
            }
            if(message.isMe){
                senderView.setText(currentUserName);
                toView.setText(to);
            }else{
                senderView.setText(message.getUser(getContext()).name);
                // For a received room message the current user is added as one more recipient
                // line, so [e1, e2] becomes "e1\ne2\nName\n".
                toView.setText(to + currentUserName + "\n");
            }
        }

        sentAtView.setText(message.getTimeDateSeparator(getContext(), true));
        // attachmentPath must not be null here. With no attachment, the size and file rows are
        // hidden along with senderDivider (above the size row) and fileDivider (below the
        // file row).
        if(message.attachmentPath.isEmpty()){
            sizeLayout.setVisibility(View.GONE);
            senderDivider.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);
            fileDivider.setVisibility(View.GONE);
        }else{
            // File.length() returns 0 for a path that does not exist, so the size row then shows
            // whatever formatFileSize gives for 0. getName keeps only the last path segment, so
            // /a/b/photo.jpg shows as photo.jpg.
            File file = new File(message.attachmentPath);
            String s = StorageUtils.formatFileSize(file.length());
            String name = file.getName();
            sizeView.setText(s);
            fileNameView.setText(name);
        }
    }

    private void bindEmail() {
        String currentUserName = ProfileActivity.ProfileSettingsFragment.getPref(getContext(), SettingsActivity.nameKey());

    }

    /**
     * Clears contentLayout and rebuilds every row in this order: title, sender, sent at, size,
     * recipients, file name, status, original text. A 1 dip divider is placed before each row
     * after the title. Calling it again replaces every view the fields point to, so any text bound
     * earlier is lost and binding must run again.
     */
    public void buildLayout() {
        // Removing the old children first keeps repeated calls from stacking duplicate rows.
        contentLayout.removeAllViews();

        // applyDimension multiplies by the display density, so at density 2.0 the 5 dip padding is
        // 10 px and the 1 dip divider is 2 px. The int cast truncates, so 1 dip at density 1.5
        // gives 1 px.
        int innerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activityContext.getResources().getDisplayMetrics());
        int innerDividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activityContext.getResources().getDisplayMetrics());

        // Information title
        TextView infoTitle = new TextView(activityContext);
        infoTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        infoTitle.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        infoTitle.setText(R.string.information);
        infoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        infoTitle.setTextColor(ColorPalette.white);
        contentLayout.addView(infoTitle);
        CalligraphyUtils.applyFontToTextView(activityContext, infoTitle, "fonts/MyriadPro-Regular.ttf");

        View infoDivider = new View(activityContext);
        infoDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
        contentLayout.addView(infoDivider);

        //Sender
            LinearLayout senderContainer = new LinearLayout(activityContext);
            senderContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            senderContainer.setOrientation(LinearLayout.HORIZONTAL);
            // Each row has a weight sum of 100, split 35/65 between label and value, with zero
            // base widths. On a 1000 px row the label therefore gets 350 px and the value 650 px,
            // whatever the text length.
            senderContainer.setWeightSum(100);
            contentLayout.addView(senderContainer);

                TextView senderLabel = new TextView(activityContext);
                senderLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
                senderLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                senderLabel.setText(R.string.sender);
                senderLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                senderLabel.setTextColor(ColorPalette.white);
                senderContainer.addView(senderLabel);
                CalligraphyUtils.applyFontToTextView(activityContext, senderLabel, "fonts/MyriadPro-Regular.ttf");
                // Every later label copies senderLabel's typeface before applying BOLD, so
                // senderLabel must be created and styled first.
                senderLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);

                senderView = new TextView(activityContext);
                senderView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
                senderView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                senderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                senderView.setTextColor(ColorPalette.white);
                senderContainer.addView(senderView);
                CalligraphyUtils.applyFontToTextView(activityContext, senderView, "fonts/MyriadPro-Regular.ttf");

            // Sent at
            sentAtDivider = new View(activityContext);
            sentAtDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
            contentLayout.addView(sentAtDivider);

            LinearLayout sentAtContainer = new LinearLayout(activityContext);
            sentAtContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sentAtContainer.setOrientation(LinearLayout.HORIZONTAL);
            sentAtContainer.setWeightSum(100);
            contentLayout.addView(sentAtContainer);

                TextView sentAtLabel = new TextView(activityContext);
                sentAtLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
                sentAtLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                sentAtLabel.setText(R.string.sent_at);
                sentAtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                sentAtLabel.setTextColor(ColorPalette.white);
                CalligraphyUtils.applyFontToTextView(activityContext, sentAtLabel, "fonts/MyriadPro-Regular.ttf");
                sentAtLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
                sentAtContainer.addView(sentAtLabel);

                sentAtView = new TextView(activityContext);
                sentAtView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
                sentAtView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                sentAtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                sentAtView.setTextColor(ColorPalette.white);
                CalligraphyUtils.applyFontToTextView(activityContext, sentAtView, "fonts/MyriadPro-Regular.ttf");
                sentAtContainer.addView(sentAtView);

            // Size
            senderDivider = new View(activityContext);
            senderDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
            contentLayout.addView(senderDivider);

            sizeLayout = new LinearLayout(activityContext);
            sizeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            sizeLayout.setOrientation(LinearLayout.HORIZONTAL);
            sizeLayout.setWeightSum(100);
            contentLayout.addView(sizeLayout);

                TextView sizeLabel = new TextView(activityContext);
                sizeLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
                sizeLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                sizeLabel.setText(R.string.size);
                sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                sizeLayout.addView(sizeLabel);
                sizeLabel.setTextColor(ColorPalette.white);
                CalligraphyUtils.applyFontToTextView(activityContext, sizeLabel, "fonts/MyriadPro-Regular.ttf");
                sizeLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);

                sizeView = new TextView(activityContext);
                sizeView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
                sizeView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                sizeView.setTextColor(ColorPalette.white);
                sizeLayout.addView(sizeView);
                CalligraphyUtils.applyFontToTextView(activityContext, sizeView, "fonts/MyriadPro-Regular.ttf");

        //To
        View senderThreadDivider = new View(activityContext);
        senderThreadDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
        contentLayout.addView(senderThreadDivider);

        LinearLayout toContainer = new LinearLayout(activityContext);
        toContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toContainer.setOrientation(LinearLayout.HORIZONTAL);
        toContainer.setWeightSum(100);
        contentLayout.addView(toContainer);

            TextView toLabel = new TextView(activityContext);
            toLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
            toLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            toLabel.setText(R.string.To);
            toLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            toLabel.setTextColor(ColorPalette.white);
            CalligraphyUtils.applyFontToTextView(activityContext, toLabel, "fonts/MyriadPro-Regular.ttf");
            toLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
            toContainer.addView(toLabel);

            // toView can receive several newline-separated lines from bindMessage, and its
            // WRAP_CONTENT height lets the row grow to fit them.
            toView = new TextView(activityContext);
            toView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
            toView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            toView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            toView.setTextColor(ColorPalette.white);
            CalligraphyUtils.applyFontToTextView(activityContext, toView, "fonts/MyriadPro-Regular.ttf");
            toContainer.addView(toView);


        // File name
        View senderSubjectDivider = new View(activityContext);
        senderSubjectDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
        contentLayout.addView(senderSubjectDivider);

        fileLayout = new LinearLayout(activityContext);
        fileLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fileLayout.setOrientation(LinearLayout.HORIZONTAL);
        fileLayout.setWeightSum(100);
        senderLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
        contentLayout.addView(fileLayout);

            TextView fileLabel = new TextView(activityContext);
            fileLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
            fileLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            fileLabel.setText(R.string.Filename);
            fileLabel.setTextColor(ColorPalette.white);
            fileLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            CalligraphyUtils.applyFontToTextView(activityContext, fileLabel, "fonts/MyriadPro-Regular.ttf");
            fileLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
            fileLayout.addView(fileLabel);

            fileNameView = new TextView(activityContext);
            fileNameView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
            fileNameView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            fileNameView.setTextColor(ColorPalette.white);
            fileLayout.addView(fileNameView);
            CalligraphyUtils.applyFontToTextView(activityContext, fileNameView, "fonts/MyriadPro-Regular.ttf");

        //Status
        fileDivider = new View(activityContext);
        fileDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
        contentLayout.addView(fileDivider);

        LinearLayout statusLayout = new LinearLayout(activityContext);
        statusLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setWeightSum(100);
        contentLayout.addView(statusLayout);

            TextView statusLabel = new TextView(activityContext);
            statusLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
            statusLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            statusLabel.setText(R.string.Status_message);
            statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            CalligraphyUtils.applyFontToTextView(activityContext, statusLabel, "fonts/MyriadPro-Regular.ttf");
            statusLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
            statusLabel.setTextColor(ColorPalette.white);
            statusLayout.addView(statusLabel);

            statusView = new TextView(activityContext);
            statusView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
            statusView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            CalligraphyUtils.applyFontToTextView(activityContext, statusView, "fonts/MyriadPro-Regular.ttf");
            statusView.setTextColor(ColorPalette.white);
            statusLayout.addView(statusView);

        // Original text
        originalTextDivider = new View(activityContext);
        originalTextDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, innerDividerHeight));
        contentLayout.addView(originalTextDivider);

        originalTextLayout = new LinearLayout(activityContext);
        originalTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        originalTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        originalTextLayout.setWeightSum(100);
        contentLayout.addView(originalTextLayout);

            TextView originalTextLabel = new TextView(activityContext);
            originalTextLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 35));
            originalTextLabel.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            originalTextLabel.setText(R.string.Original_text);
            CalligraphyUtils.applyFontToTextView(activityContext, originalTextLabel, "fonts/MyriadPro-Regular.ttf");
            originalTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            originalTextLabel.setTextColor(ColorPalette.white);
            originalTextLabel.setTypeface(senderLabel.getTypeface(), Typeface.BOLD);
            originalTextLayout.addView(originalTextLabel);

            originalTextView = new TextView(activityContext);
            originalTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65));
            originalTextView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
            originalTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            CalligraphyUtils.applyFontToTextView(activityContext, originalTextView, "fonts/MyriadPro-Regular.ttf");
            originalTextView.setTextColor(ColorPalette.white);
            originalTextLayout.addView(originalTextView);
    }

    /**
     * Runs the slide-out first and closes only when it ends. The listener calls
     * MessageInfoDialog.super.dismiss() so that it reaches Dialog's own implementation; calling
     * dismiss() there would reach this override again and start another animation instead of
     * closing.
     */
    @Override
    public void dismiss() {
        AnimatorHelper.translateAnimate(contentLayout, 0, screenWidth, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                MessageInfoDialog.super.dismiss();
            }
        });
    }

    /**
     * contentLayout is looked up by R.id.content inside the container that LayoutBuilder creates,
     * so that container must hold a LinearLayout with that id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutBuilder.createEmptyContainer(getContext()));
        contentLayout = (LinearLayout) findViewById(R.id.content);

        // Build layout views
        buildLayout();
        // Bind message data
        switch (mode) {
            case EMAIL:
                bindEmail();
                break;
            default:
                bindMessage();
        }
        // Dismiss dialog on body touch
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Show animation
        AnimatorHelper.translateAnimate(contentLayout, screenWidth, 0, 300, null);
    }

    /**
     * Selects the bind method in onCreate; only EMAIL is handled on its own, and every other value
     * falls through to bindMessage.
     */
    enum DialogMode {
        EMAIL,
        MESSAGE,
    }
}
