package app.forecast.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base for web pages that load only after onReady marks the screen started; onReset clears the
 * flag and pauses the WebView.
 */
public abstract class PageWebFragment extends app.location.BaseWebFragment implements ForecastCallback {

    /**
     * Set by onReady and cleared by onReset; gates both resuming and loading the page after the
     * view is created.
     */
    public boolean started;

    public Map<Integer, View> pageViewCache = new LinkedHashMap<>();

    @Override
    public void resumeWebView() {
        // only resume while started
        if (started) {
            WebView webView = getActiveWebView();
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onReady() {
        // set flag to know if screen should be started or not
        started = true;

        // load page if nothing is loaded yet
        WebView webView = getActiveWebView();
        // A non-null URL means a page is already loaded, so returning to the screen keeps it
        // instead of reloading.
        if ((webView != null ? webView.getUrl() : null) == null) {
            WebView target = getActiveWebView();
            if (target != null) {
                target.loadUrl(buildUrl());
            }
        }

        WebView resumed = getActiveWebView();
        if (resumed != null) {
            resumed.onResume();
        }
    }

    @Override
    public void onReset() {
        // unset flag
        started = false;

        WebView webView = getActiveWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup WebView
        setupWebView(savedInstanceState);

        // load page if already started
        if (started) {
            // Covers onReady running before the view existed; when not started, onReady loads the
            // page later instead.
            WebView webView = getActiveWebView();
            if (webView != null) {
                webView.loadUrl(buildUrl());
            }
        }
    }

    @Override
    public void clearViewCache() {
        pageViewCache.clear();
    }

    public abstract String buildUrl();

    /**
     * Called from onViewCreated before any page load; the default does nothing.
     */
    public void setupWebView(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
