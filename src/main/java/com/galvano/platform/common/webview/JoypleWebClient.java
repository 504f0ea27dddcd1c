/*
 * Each WebViewClient callback first runs the default WebViewClient handling and then passes the
 * same arguments, unchanged, to the listener given at construction. The client keeps no state of
 * its own beyond that listener. Both onReceivedError overloads are forwarded, because the platform
 * may call either of them.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands page and error events to the screen's listener.
 */
public class JoypleWebClient extends WebViewClient {

    /**
     * One method for each overridden callback, with the same signature, so the listener sees
     * exactly what the WebView reports.
     */
    public interface WebEventListener {
        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
    }

    /**
     * Must not be null: every callback dereferences it.
     */
    private final WebEventListener mListener;

    public JoypleWebClient(Activity activity, WebEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mListener.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mListener.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The platform calls this for HTTP status codes of 400 and above on any resource, not only
        // the main page.
        super.onReceivedHttpError(view, request, errorResponse);
        mListener.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // On newer platforms the default implementation also calls the older overload for
        // main-frame errors. Such an error can therefore reach the listener through both
        // onReceivedError methods.
        super.onReceivedError(view, request, error);
        mListener.onReceivedError(view, request, error);
    }
}
