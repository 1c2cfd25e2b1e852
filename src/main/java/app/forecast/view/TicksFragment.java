/*
 * Shows a fixed static web page in the active web view once the view exists. Its info action opens
 * info entry "17", each resume logs a "Ticks" screen view, and destroying the view empties the
 * view cache.
 */
package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.location.BaseWebFragment;

import cz.sysazo.chmu.activity.InfoActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TicksFragment extends BaseWebFragment {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "17");
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override public void onResume() {
        super.onResume();
        logScreenView("Ticks");
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView activeWebView = getActiveWebView();
        // The web view can be null here, and then no page is loaded.
        if (activeWebView != null) {
            activeWebView.loadUrl("https://web.forecast.example//static/html/klistata-v2.html");
        }
    }

    @Override public void clearViewCache() {
        this.viewCache.clear();
    }
}
