/*
 * Serves the message view's inline images and keeps the view on the message.
 * shouldInterceptRequest maps a "cid:" URL's content id through the AttachmentUriMap to a content
 * URI and streams that URI back through the ContentResolver. shouldOverrideUrlLoading hands every
 * other link to an outside app with an ACTION_VIEW intent. onPageFinished tells the listener,
 * which may be set at any time after create.
 */
package com.elvotra.siju;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

/**
 * WebView client of the message view: "cid:" URLs (inline images) are served from the message's
 * attachments, links open in an outside app instead of in the view, and the end of the page load
 * is reported.
 */
public class WebViewClientImpl extends WebViewClient {

    /**
     * May be null; then "cid:" requests fall through to WebViewClient's default handling and no
     * inline image is served from here.
     */
    private final AttachmentUriMap attachments;
    /**
     * Null until setListener is called, and then page ends are not reported.
     */
    private MessageWebView.PageLoadListener listener;

    private WebViewClientImpl(AttachmentUriMap attachments) {
        this.attachments = attachments;
    }

    public static WebViewClientImpl create(AttachmentUriMap attachments) {
        return new WebViewClientImpl(attachments);
    }

    public void setListener(MessageWebView.PageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Only "cid:" URLs with a map present are handled here; null and every other URL get the
        // default response.
        if (url == null || !url.startsWith("cid:") || attachments == null) {
            return super.shouldInterceptRequest(view, url);
        }
        // The content id is the rest of the URL after the prefix: "cid:part1" looks up "part1".
        Uri uri = attachments.getAttachmentUri(url.substring("cid:".length()));
        if (uri == null) {
            // A null response hands the request back to the WebView's own loading.
            return null;
        }
        Context context = view.getContext();
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType == null) {
                // When the provider reports no type, the type comes from the URI's last path
                // segment through AttachmentIcons.
                mimeType = AttachmentIcons.getIconType(uri.getLastPathSegment());
            }
            // The encoding is left null, and the open stream is handed to the WebView to read.
            return new WebResourceResponse(mimeType, null, stream);
        } catch (Exception e) {
            // Any failure to open or type the attachment gives a null response, the same as an
            // unknown content id.
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Null, "cid:" and "about:" URLs are swallowed: returning true keeps the view where it is
        // and starts nothing.
        if (url == null || url.startsWith("cid:") || url.startsWith("about:")) {
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity work even when the view's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app for this link: the view stays on the message.
        }
        // True on every path, so the WebView never navigates away, whether or not an app opened
        // the link.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageLoaded();
        }
    }
}
