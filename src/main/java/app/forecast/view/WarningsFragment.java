/*
 * Displays a warnings map page in a web view whose URL is built from the selected area ids and a
 * pending-refresh flag, and opens a detail screen for one area. Ids arrive as a JSON array string
 * in the "orp_id" extra, read from the activity's intent during web view setup when state is not
 * being restored, or passed directly to onBundleReady. The page calls back through the JsBridge
 * registered as "NativniAplikace" to open details. After a pending refresh, onReset reloads once
 * without the refresh parameter before pausing.
 */
package app.forecast.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mu.KLogger;
import mu.KotlinLogging;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DetailActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WarningsFragment extends PageWebFragment implements BundleCallback {

    public final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());

    /**
     * Comma-joined ids shown on the map; null gives an empty orps value.
     */
    public String orpIds;

    /**
     * Set when ids arrive; keeps &refresh=1 in the URL until onReset clears it.
     */
    public boolean pendingRefresh;

    /**
     * Last intent handled, so an intent equal to it is not processed again when the view is
     * recreated.
     */
    public Intent lastIntent;

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "15");
        }
    }

    @Override
    public String buildUrl() {
        // Example: orpIds "12,34" with pendingRefresh true gives "...#orps=12,34&refresh=1"; null
        // with false gives "...#orps=".
        return "https://data.forecast.example//static/html/vystrahy/mapa-v5.html#orps="
                + (orpIds == null ? "" : orpIds)
                + (pendingRefresh ? "&refresh=1" : "");
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void setupWebView(Bundle savedInstanceState) {
        // add interface
        WebView webView = getActiveWebView();
        if (webView != null) {
            // Registered here, before PageWebFragment loads any page, so the page can reach
            // JsBridge.
            webView.addJavascriptInterface(new JsBridge(), "NativniAplikace");
        }

        // get intent only if not restored
        if (savedInstanceState == null) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null
                        // process only if new intent
                        && !intent.equals(lastIntent)) {
                    // store this one
                    lastIntent = intent;
                    // notify bundle
                    onBundleReady(intent.getExtras());
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void onBundleReady(Bundle extras) {
        // Example: "[7]" sets orpIds to "7", reloads and opens the detail with forceRefresh true;
        // "[7,9]" sets "7,9" and only reloads; "[]" takes the else branch with an empty id list.
        if (extras != null) {
            String ids = extras.getString("orp_id");
            // process intent
            if (ids != null && ids.length() > 0) {
                // Malformed JSON, or a first element that is not an int, is only logged;
                // pendingRefresh and possibly orpIds and the page are already updated by then.
                try {
                    // prepare refresh anyway
                    pendingRefresh = true;

                    // we have payload
                    JSONArray arr = new JSONArray(ids);
                    // check length
                    if (arr.length() == 1) {
                        // update ID
                        orpIds = arr.getString(0);
                        // reload URL (manually)
                        WebView webView = getActiveWebView();
                        if (webView != null) {
                            webView.loadUrl(buildUrl());
                        }
                        // launch detail activity
                        openDetailActivity(arr.getInt(0), true);
                    } else {
                        // update ID(s)
                        orpIds = arr.join(",");
                        // reload URL (manually)
                        WebView webView = getActiveWebView();
                        if (webView != null) {
                            webView.loadUrl(buildUrl());
                        }
                    }
                } catch (JSONException e) {
                    // report error
                    logger.error(e, () -> e);
                }
            }
        }
    }

    /**
     * Logs after super has started and, if needed, loaded the page.
     */
    @Override
    public void onReady() {
        // call super
        super.onReady();

        // log screen view
        logScreenView("Warnings");
    }

    @Override
    public void onReset() {
        // reset pending refresh
        if (pendingRefresh) {
            // Cleared first so the reload below builds a URL without the refresh parameter.
            pendingRefresh = false;

            // reload URL (manually)
            WebView webView = getActiveWebView();
            if (webView != null) {
                webView.loadUrl(buildUrl());
            }
        }

        // call super
        super.onReset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs only while started, so a resume before onReady does not count.
        if (started) {
            // log screen view
            logScreenView("Warnings");
        }
    }

    public Map<Integer, View> viewCache
            = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Methods marked JavascriptInterface are callable from page script and run on a WebView thread
     * rather than the main thread.
     */
    public final class JsBridge {

        @JavascriptInterface
        public final void zobrazitVystrahyDetail(int orpId) {
            // open detail for given ID
            openDetailActivity(orpId, false);
        }
    }

    /**
     * Open activity with warnings details
     *
     * @param orpId        ID of area in warning.
     * @param forceRefresh If refreshing should be forced.
     */
    public final void openDetailActivity(int orpId, boolean forceRefresh) {
        // Keys match what WarningsDetailFragment reads to build its detail URL.
        Bundle extras = new Bundle();
        extras.putInt("orp_id", orpId);
        extras.putBoolean("force_refresh", forceRefresh);

        // activate activity
        Context context = getContext();
        if (context != null) {
            // The detail screen hosts the fragment named by this class name, with these extras as
            // its arguments.
            DetailActivity.start(context, WarningsDetailFragment.class.getName(), extras);
        }
    }
}
