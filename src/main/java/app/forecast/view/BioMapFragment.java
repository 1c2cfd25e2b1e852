package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.location.BaseWebFragment;

import mu.KotlinLogging;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.activity.DetailActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment for bio map
 */
public final class BioMapFragment extends BaseWebFragment {
    public Map<Integer, View> viewCache;

    public BioMapFragment() {
        this.viewCache = new LinkedHashMap<>();
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }

    /**
     * Packs area and day under the keys BioDetailFragment reads, then hands BioDetailFragment's
     * class name and the bundle to DetailActivity.start. Without a context, nothing opens.
     */
    public static final void openBioDetail(BioMapFragment fragment, int area, int day) {
        Bundle bundle = new Bundle();
        bundle.putInt("area", area);
        bundle.putInt("day", day);
        Context context = fragment.getContext();
        if (context != null) {
            DetailActivity.start(context, BioDetailFragment.class.getName(), bundle);
        }
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "41");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewCache.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the Bio screen view on every onResume() call.
        logScreenView("Bio");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView activeWebView = getActiveWebView();
        if (activeWebView != null) {
            // The page script reaches this object by the name NativniAplikace. Renaming it, or its
            // method zobrazitBioDetail, breaks the map-to-detail link.
            activeWebView.addJavascriptInterface(new NativeAppBridge(), "NativniAplikace");
            activeWebView.loadUrl("https://maps.forecast.example//static/html/bio/mapa-v1.html");
        }
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Exposed to the map page's JavaScript; opens the detail of the selected area and day.
     */
    public final class NativeAppBridge {
        @JavascriptInterface
        public final void zobrazitBioDetail(int area, int day) {
            BioMapFragment.openBioDetail(BioMapFragment.this, area, day);
        }
    }
}
