/*
 * Puts a thin horizontal ProgressBar as a child at the top of the WebView and drives it from page
 * progress. setWebChromeClient wraps the caller's client, so each progress report first updates
 * the bar, the loading flag and the optional load listener, and then reaches the client. Only the
 * six overridden callbacks are forwarded; every other chrome callback gets WebChromeClient's
 * default.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A WebView with a progress bar along its top. The chrome client set on it is wrapped so the bar
 * follows the page's progress; the wrapper hands the callbacks the app's clients override on.
 */
public class ProgressWebView extends WebView {
    private final ProgressBar progressBar;
    private boolean progressVisible = true;
    private boolean loading;
    private OnPageLoadListener onPageLoadListener;

    public ProgressWebView(Context context) {
        super(context);
        // The horizontal style gives a determinate bar that setProgress can fill.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 3 dp in pixels: at density 2.0 this is 6 px, and the cast drops any fraction.
        int height = (int) (3 * getResources().getDisplayMetrics().density);
        // WebView lays out children as an AbsoluteLayout, so these params mean full width, the
        // computed height, at x 0 and y 0.
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        // Hidden until the first progress report below 100.
        progressBar.setVisibility(GONE);
        addView(progressBar);
    }

    public void setProgressVisiblity(boolean visible) {
        progressVisible = visible;
        // Turning the bar back on does not show it right away; it reappears at the next progress
        // report below 100.
        if (!visible) {
            progressBar.setVisibility(GONE);
        }
    }

    public void setOnPageLoadListener(OnPageLoadListener onPageLoadListener) {
        this.onPageLoadListener = onPageLoadListener;
    }

    public boolean isLoading() {
        return loading;
    }

    private void onProgress(int progress) {
        // Loading stays true until a report of exactly 100 arrives.
        loading = progress < 100;
        progressBar.setProgress(progress);
        // The bar shows only while the page loads and the caller allows it.
        progressBar.setVisibility(progressVisible && progress < 100 ? VISIBLE : GONE);
        // The listener fires on every report of 100, so it fires again on each later page load.
        if (progress == 100 && onPageLoadListener != null) {
            onPageLoadListener.onPageLoaded();
        }
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        // The client must not be null, since every callback forwards to it. The wrapper itself is
        // what is registered with WebView.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is updated before the caller's client sees the same value.
                onProgress(newProgress);
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(view, title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                client.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return client.onJsConfirm(view, url, message, result);
            }
        });
    }

    public interface OnPageLoadListener {
        void onPageLoaded();
    }
}
