/*
 * Shows a bundled HTML about page in the inherited web view once the view exists, clears the
 * options menu, and reports a screen view on each resume; its view cache is emptied both when the
 * view is destroyed and on clearViewCache.
 */
package app.forecast.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;

import app.location.BaseWebFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AboutFragment extends BaseWebFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already added, so this screen shows no options.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        logScreenView("About");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // load HTML page with app version
        WebView webView = getActiveWebView();
        if (webView != null) {
            // Loads a packaged asset page; the part after # reaches the page as its URL fragment.
            webView.loadUrl("file:///android_asset/html/about.html#1.10");
        }
    }

    public Map<Integer, View> viewCache
            = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }
}
