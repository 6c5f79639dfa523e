/*
 * Holds the compose screen's quote controls, found by id in the given ComposeActivity, and drives
 * them together. The constructor looks up the show and delete buttons, the quote container, a
 * plain-text EditText, an HTML web view and the main message EditText, then sizes, raises and
 * colors the two buttons. setQuoteState switches visibility among three states and picks the plain
 * or the HTML view by BodyFormat. The setters and getters read or fill the quoted content and the
 * main message, and setQuoteListener routes both buttons to one QuoteListener.
 */
package com.elvotra.siju;

import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.siju.nauta.R;

/**
 * Wraps the quote bar of the compose screen: the show and delete buttons and the
 * views showing the quoted message.
 */

public class QuoteBar {
    private final FloatingActionButton showButton, deleteButton;
    private final View quoteBar;
    private final MessageWebView quotedHtml;
    private final EditText quotedText,
            messageContent;

    /**
     * Creates a new QuoteBar which wraps the buttons and views found in @parent
     */
    public QuoteBar(ComposeActivity parent) {
        this.showButton = (FloatingActionButton) parent.findViewById(R.id.quoted_text_show);
        this.deleteButton = (FloatingActionButton) parent.findViewById(R.id.quoted_text_delete);
        this.quoteBar = parent.findViewById(R.id.quoted_text_bar);
        this.quotedText = (EditText) parent.findViewById(R.id.quoted_text);

        // getInputExtras(true) creates the extras bundle when none exists, so the allowEmoji flag
        // can always be stored for the input method to read.
        quotedText.getInputExtras(true).putBoolean("allowEmoji", true);

        this.quotedHtml = (MessageWebView) parent.findViewById(R.id.quoted_html);
        quotedHtml.onResizeSettled();
        // Returning true for every URL keeps link taps in the quoted HTML from navigating the web
        // view.
        quotedHtml.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        this.messageContent = (EditText) parent.findViewById(R.id.message_content);

        // These are LinearLayout params, so the show button's parent must be a LinearLayout; the
        // delete button below gets RelativeLayout params and needs a RelativeLayout parent.
        LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        showParams.gravity = Gravity.END; // RIGHT for BiDi
        // The 16 dip margin and 4 dip elevation scale with density, so at density 3.0 they become
        // 48 px and 12 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
        showParams.setMargins(margin, margin, margin, margin);
        showButton.setLayoutParams(showParams);
        int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parent.getResources().getDisplayMetrics());
        // setElevation exists only from API 21, hence the version check; older devices show the
        // buttons with no elevation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            showButton.setElevation(elevation);
        }
        showButton.setRippleColor(ColorPalette.accentCyan);
        showButton.setBackgroundColor(ColorPalette.accentCyan);

        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        //End for BiDi
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        deleteParams.setMargins(margin, margin, margin, margin);
        deleteButton.setLayoutParams(deleteParams);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            deleteButton.setElevation(elevation);
        }
        deleteButton.setRippleColor(ColorPalette.white);
        deleteButton.setBackgroundColor(ColorPalette.white);
        setIcons(parent);
    }

    /**
     * @return Returns the quoted text.
     */
    public String getQuotedText() {
        // Reads the plain-text EditText even while the HTML view is the one on screen.
        return quotedText.getText().toString();
    }

    /**
     * Moves the cursor in the main-message EditText without stealing the focus.
     */
    public void moveCursor(int position) {
        // setSelection throws if position is negative or beyond the current text length.
        messageContent.setSelection(position);
    }

    /**
     * Adds a listener to the quoted message EditText
     */
    public void addQuoteWatcher(TextWatcher watcher) {
        quotedText.addTextChangedListener(watcher);
    }

    void setIcons(ComposeActivity parent) {
        showButton.setImageResource(R.drawable.ic_format_quote_black_24dp);
        deleteButton.setImageResource(R.drawable.ic_close_white_24dp);
    }

    /**
     * Sets the state of the quote bar. Only SHOW makes the bar visible.
     */
    public void setQuoteState(QuoteState state, BodyFormat format) {
        // SHOW hides the floating show button and reveals the bar with exactly one of the two
        // quote views. HIDE leaves only the show button visible, and NONE hides everything. A null
        // state throws when the switch runs.
        switch (state) {
            case SHOW:
                showButton.hide();
                quoteBar.setVisibility(View.VISIBLE);
                // Only HTML uses the web view; any other format, including null, shows the plain
                // EditText.
                if(format == BodyFormat.HTML){
                    quotedText.setVisibility(View.GONE);
                    quotedHtml.setVisibility(View.VISIBLE);
                }else{
                    quotedText.setVisibility(View.VISIBLE);
                    quotedHtml.setVisibility(View.GONE);
                }
                break;
            case HIDE:
                showButton.show();
                quoteBar.setVisibility(View.GONE);
                quotedText.setVisibility(View.GONE);
                quotedHtml.setVisibility(View.GONE);
                break;
            case NONE:
                showButton.hide();
                quoteBar.setVisibility(View.GONE);
                quotedText.setVisibility(View.GONE);
                quotedHtml.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the listener for the show and delete buttons
     */
    public void setQuoteListener(final QuoteListener listener) {
        // One listener serves both buttons and tells them apart by view id; a click from any other
        // view does nothing.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.quoted_text_show:
                        listener.onShowQuote();
                        break;
                    case R.id.quoted_text_delete:
                        listener.onDeleteQuote();
                        break;
                }
            }
        };

        showButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the text of the quoted message
     */
    public void setQuotedText(String content) {
        this.quotedText.setText(content);
    }
    /**
     * The content is converted with HtmlEscaper before loading, and body is passed through to the web
     * view.
     */
    public void setQuotedHtml(String content, AttachmentUriMap body) {
        this.quotedHtml.loadHtml(HtmlEscaper.toHtml((CharSequence)content),body, null);
    }

    /**
     * Sets the text of the main message
     */
    public void setMessageText(String content) {
        messageContent.setText(content);
    }

    public enum QuoteState {
        NONE, SHOW, HIDE
    }
}
