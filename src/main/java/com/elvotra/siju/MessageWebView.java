/*
 * Web view that shows a message's HTML. loadHtml installs a WebViewClientImpl built from the
 * AttachmentUriMap, plus an optional page-load listener, and only then loads the HTML, so that
 * client handles the page. onResizeSettled applies the reading settings and ends by blocking
 * network loads; setBlockNetwork can switch that later.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

public class MessageWebView extends ResizeAwareWebView {



    public interface PageLoadListener {
        void onPageLoaded();
    }

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setClient(AttachmentUriMap provider, PageLoadListener listener) {
        WebViewClientImpl client = WebViewClientImpl.create(provider);
        // The listener is passed on only when one was given.
        if (listener != null) {
            client.setListener(listener);
        }
        setWebViewClient(client);
    }

    private void configureZoom() {
        PackageManager packageManager = getContext().getPackageManager();
        // Zoom buttons are shown only when neither multitouch feature is present; a device with
        // either one can pinch to zoom instead.
        boolean multiTouchZoomSupported = packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch")
                || packageManager.hasSystemFeature("android.hardware.faketouch.multitouch.distinct");
        getSettings().setDisplayZoomControls(!multiTouchZoomSupported);
    }

    private void setHtmlContent(String html) {
        // about:blank base, UTF-8 encoding and a null history URL.
        loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    public void onResizeSettled() {
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setLongClickable(true);

        WebSettings settings = getSettings();

        // Content is never served from cache; JavaScript is turned off further down.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);
        configureZoom();
        settings.setJavaScriptEnabled(false);

        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Text zoom is pinned at 100 percent.
        settings.setTextZoom(100);
        // The last step blocks network loads, so automatic image loading can only fetch
        // non-network resources.
        setBlockNetwork(true);
    }

    public void loadHtml(String html, AttachmentUriMap uriMap, PageLoadListener listener) {
        setClient(uriMap, listener);
        setHtmlContent(html);
    }

    public void setBlockNetwork(boolean newValue) {
        WebSettings settings = getSettings();
        settings.setBlockNetworkLoads(newValue);
    }
}
