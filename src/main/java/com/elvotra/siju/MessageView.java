/*
 * Builds a vertical reader entirely in code: a weighted scroll container holding the header, a
 * hidden download row, a spinner, a horizontal progress bar, the web view and the attachment list,
 * plus a bottom toolbar added directly to this view. The activity wires the flag and download
 * listeners and the attachment callback, then calls bindHeader with the stored record and bind
 * with the loaded details. showProgress, showDownloadButton, setShowDownloadButtonEmail and
 * clearMessage switch the same download row, button and progress bars that bind resets, so
 * whichever runs last decides what is visible.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;

import javax.mail.internet.InternetAddress;

/**
 * The reader's content, built in code: the header with sender, recipients, date, subject and flag
 * (R.id.ll_remitentes), the bar to download an incomplete mail, the progress, the body in a
 * MessageWebView, the attachment rows, and an empty bar at the bottom (R.id.bottom_toolbar) that
 * the activity fills.
 */
public class MessageView extends LinearLayout {

    /** The scroll container and the bottom bar. */
    private static final int BUILT_CHILDREN = 2;
    /**
     * Exposed through getMessageHeaderView; its id R.id.ll_remitentes lets other code find it by
     * id as well.
     */
    private LinearLayout headerView;
    private TextView fromView;
    private TextView recipientsView;
    private TextView dateView;
    private TextView subjectView;
    private ImageView flagView;
    /**
     * The row that wraps downloadButton: visibility is switched on this row, while enabled state
     * is switched on the button.
     */
    private View downloadBar;
    private Button downloadButton;
    private ProgressBar loadingView;
    private ProgressBar progressView;
    private MessageWebView webView;
    private LinearLayout attachmentsView;
    /**
     * Read only when bind creates attachment rows; each row receives the value held at that
     * moment, so changing it later does not reach rows already shown.
     */
    private AttachmentListener attachmentCallback;

    /**
     * Each constructor calls init after super, so the built children exist whether the view is
     * created in code or inflated from a layout.
     */
    public MessageView(Context context) {
        super(context);
        init();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero; for example 8 dp at
     * density 2.0 gives 16 px, and at density 1.5 gives 12 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init() {
        Context context = getContext();
        setOrientation(VERTICAL);
        int padding = dp(8);

        WebViewScrollContainer scroll = new WebViewScrollContainer(context);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll container all height left after the bottom
        // toolbar, which keeps the toolbar pinned to the bottom edge.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        // Content wraps its height so it can grow taller than the viewport and scroll;
        // setFillViewport above stretches it when it is shorter.
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        headerView = new LinearLayout(context);
        headerView.setId(R.id.ll_remitentes);
        headerView.setOrientation(VERTICAL);
        headerView.setPadding(padding, padding, padding, padding);
        content.addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout fromRow = new LinearLayout(context);
        fromRow.setOrientation(HORIZONTAL);
        fromRow.setGravity(Gravity.CENTER_VERTICAL);
        headerView.addView(fromRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fromView = new TextView(context);
        fromView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        fromView.setTypeface(fromView.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 gives the sender text all the row width left after the 40 dp
        // flag, keeping the flag at the end.
        fromRow.addView(fromView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        flagView = new ImageView(context);
        flagView.setImageResource(R.drawable.siju_fav);
        flagView.setPadding(padding, padding, padding, padding);
        fromRow.addView(flagView, new LayoutParams(dp(40), dp(40)));

        recipientsView = new TextView(context);
        headerView.addView(recipientsView);
        dateView = new TextView(context);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerView.addView(dateView);
        subjectView = new TextView(context);
        subjectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subjectView.setTextColor(ColorPalette.brandCyan);
        headerView.addView(subjectView);

        LinearLayout downloadRow = new LinearLayout(context);
        downloadRow.setGravity(Gravity.CENTER);
        downloadRow.setPadding(padding, padding, padding, padding);
        downloadButton = new Button(context);
        downloadButton.setText("Descargar mensaje completo");
        downloadRow.addView(downloadButton);
        // Hidden until bind or setShowDownloadButtonEmail finds the mail incomplete, or
        // showDownloadButton is called.
        downloadRow.setVisibility(GONE);
        downloadBar = downloadRow;
        content.addView(downloadRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The spinner is visible from the start and is hidden only through hideLoading, which bind
        // and clearMessage call.
        loadingView = new ProgressBar(context);
        loadingView.setIndeterminate(true);
        content.addView(loadingView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The horizontal style is needed for the determinate values set in showProgress; the bar
        // stays hidden until then.
        progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressView.setVisibility(GONE);
        content.addView(progressView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new MessageWebView(context);
        webView.onResizeSettled();
        content.addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        attachmentsView = new LinearLayout(context);
        attachmentsView.setOrientation(VERTICAL);
        content.addView(attachmentsView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout bottomToolbar = new RelativeLayout(context);
        // The id lets the activity look up and fill the toolbar; it is the second direct child,
        // after the scroll container, which onFinishInflate counts on.
        bottomToolbar.setId(R.id.bottom_toolbar);
        addView(bottomToolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Children declared in a layout under this view duplicate the ones built here (header and
     * bottom bar ids) and are dropped.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflation adds declared children after init has run, so they sit at index 2 and above.
        // The loop runs downward so that removing one does not shift the indices still to visit;
        // for example, three declared children give a count of 5, and indices 4, 3 and 2 are
        // removed.
        for (int i = getChildCount() - 1; i >= BUILT_CHILDREN; i--) {
            removeViewAt(i);
        }
    }

    public void setAttachmentCallback(AttachmentListener callback) {
        this.attachmentCallback = callback;
    }

    /**
     * The click only goes to the listener; the flag's opacity changes only when bindHeader runs
     * again.
     */
    public void setOnToggleFlagClickListener(OnClickListener listener) {
        flagView.setOnClickListener(listener);
    }

    public void setOnDownloadButtonClickListener(OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
    }

    /**
     * Fills the header from the stored record: sender, To/Cc, date, subject and the flag (full
     * opacity when flagged, 0.2 otherwise).
     */
    public void bindHeader(EmailMessage message, UserSettings account) {
        InternetAddress[] from = message.getFromInternetAddress();
        String fromText = from != null && from.length > 0 ? from[0].toUnicodeString() : "";
        fromView.setText(!TextUtils.isEmpty(message.displayName) ? message.displayName + "  <" + addressOf(from) + ">" : fromText);
        StringBuilder recipients = new StringBuilder();
        appendAddresses(recipients, "Para: ", message.getToInternetAddress());
        appendAddresses(recipients, "CC: ", message.getCCInternetAddress());
        recipientsView.setText(recipients.toString());
        // Recipients are To, then CC, each on its own line; the view is hidden when both are
        // empty.
        recipientsView.setVisibility(recipients.length() > 0 ? VISIBLE : GONE);
        dateView.setText(message.getTimeDateSeparator(getContext(), true));
        // getheader supplies the subject; a null or empty value shows the no-subject string
        // instead.
        subjectView.setText(TextUtils.isEmpty(message.getheader()) ? getContext().getString(R.string.general_no_subject) : message.getheader());
        flagView.setAlpha(message.isFlagged() ? 1f : 0.2f);
    }

    private static String addressOf(InternetAddress[] addresses) {
        return addresses != null && addresses.length > 0 && addresses[0].getAddress() != null ? addresses[0].getAddress() : "";
    }

    private static void appendAddresses(StringBuilder out, String label, InternetAddress[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return;
        }
        // A newline is added only when something precedes it, so a mail with only CC has no blank
        // first line; To a and CC b give "Para: a", a newline, then "CC: b".
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(label).append(InternetAddress.toUnicodeString(addresses));
    }

    /**
     * Shows the body and attachments of the loaded details. Without a parsed message nothing is
     * shown but, for an incomplete mail, the download bar.
     */
    public void bind(String accountEmail, MessageViewInfo info) {
        hideLoading();
        progressView.setVisibility(GONE);
        // The row is shown for a mail marked incomplete and also when no message was parsed, so
        // the user can still fetch it. The button is re-enabled in case showDownloadButton
        // disabled it.
        downloadBar.setVisibility(info.messageIncomplete || info.message == null ? VISIBLE : GONE);
        downloadButton.setEnabled(true);
        // Old rows are cleared first so that binding again does not duplicate the attachments.
        attachmentsView.removeAllViews();
        if (info.message == null) {
            webView.setVisibility(GONE);
            return;
        }
        webView.setVisibility(VISIBLE);
        // Plain text is escaped into HTML, with null treated as empty, and passed together with
        // info.body to the web view.
        webView.loadHtml(HtmlEscaper.toHtml(info.text != null ? info.text : ""), info.body, null);
        if (info.attachments != null) {
            for (AttachmentViewInfo attachment : info.attachments) {
                // Each attachment gets a new row, in list order, wired to the callback held at
                // this moment.
                AttachmentView row = createAttachmentRow();
                attachmentsView.addView(row);
                row.setCallback(attachmentCallback);
                row.setAttachment(attachment);
            }
        }
    }

    /**
     * An attachment row with the child ids AttachmentView looks up: icon, name, size and the
     * download button.
     */
    private AttachmentView createAttachmentRow() {
        Context context = getContext();
        int padding = dp(8);
        AttachmentView row = new AttachmentView(context);
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(line, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setId(R.id.content);
        contentView.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 lets the text block take the free width, pushing the 40 dp
        // download button to the end of the line.
        line.addView(contentView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView icon = new ImageView(context);
        icon.setId(R.id.attachment_icon);
        contentView.addView(icon, new RelativeLayout.LayoutParams(dp(40), dp(40)));
        TextView name = new TextView(context);
        name.setId(R.id.attachment_name);
        name.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long file name, such as its
        // extension, visible on one line.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.END_OF, R.id.attachment_icon);
        nameParams.setMargins(padding, 0, 0, 0);
        contentView.addView(name, nameParams);
        TextView info = new TextView(context);
        info.setId(R.id.attachment_info);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.END_OF, R.id.attachment_icon);
        // Name and info both sit after the icon, with info below the name, so the two texts line
        // up in a column to the right of the icon.
        infoParams.addRule(RelativeLayout.BELOW, R.id.attachment_name);
        infoParams.setMargins(padding, 0, 0, 0);
        contentView.addView(info, infoParams);

        ImageButton download = new ImageButton(context);
        download.setId(R.id.download);
        line.addView(download, new LayoutParams(dp(40), dp(40)));
        return row;
    }

    public View getMessageHeaderView() {
        return headerView;
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
    }

    public void showProgress(int progress, int max) {
        progressView.setMax(max);
        progressView.setProgress(progress);
        // The bar hides once progress reaches max; 40 of 100 shows it, while 100 of 100, or 0 of
        // 0, hides it.
        progressView.setVisibility(progress < max ? VISIBLE : GONE);
    }

    /**
     * Shows the download bar; its button stays disabled while a download started from it runs.
     */
    public void showDownloadButton() {
        downloadBar.setVisibility(VISIBLE);
        downloadButton.setEnabled(false);
    }

    /**
     * Offers the download of the whole mail when only part of it was received.
     */
    public void setShowDownloadButtonEmail(EmailMessage message) {
        // A null record counts as incomplete, so the download is offered; the button's enabled
        // state always matches the row's visibility.
        boolean incomplete = message == null || message.isMessageIncomplete;
        downloadBar.setVisibility(incomplete ? VISIBLE : GONE);
        downloadButton.setEnabled(incomplete);
    }

    /**
     * Empties the body and attachments after a failed download, keeping the download bar usable.
     */
    public void clearMessage() {
        // The download row's visibility is left as it was, and the button is re-enabled so a
        // failed download can be retried.
        webView.loadHtml(HtmlEscaper.toHtml(""), null, null);
        attachmentsView.removeAllViews();
        progressView.setVisibility(GONE);
        hideLoading();
        downloadButton.setEnabled(true);
    }
}
