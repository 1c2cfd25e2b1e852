package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.data.api.ForecastApi;
import app.location.BaseWebFragment;

import kotlin.jvm.internal.Intrinsics;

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
        this.viewCache = new LinkedHashMap();
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }

    /**
     * Packs area and day under the keys BioDetailFragment reads, then hands BioDetailFragment's
     * class name and the bundle to DetailActivity.start. When o() returns null, nothing opens.
     */
    public static final void openBioDetail(BioMapFragment bioMapFragment, int i, int i2) {
        if (bioMapFragment == null) {
            throw null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("area", i);
        bundle.putInt("day", i2);
        Context context = bioMapFragment.getContext();
        if (context != null) {
            String name = BioDetailFragment.class.getName();
            Intrinsics.checkNotNullExpressionValue(name, "BioDetailFragment::class.java.name");
            DetailActivity.start(context, name, bundle);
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
        // Logs the Bio screen view on every i0() call.
        logScreenView("Bio");
    }

    @Override
    // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        WebView activeWebView = getActiveWebView();
        if (activeWebView != null) {
            // The page script reaches this object by the name NativniAplikace. Renaming it, or its
            // method zobrazitBioDetail, breaks the map-to-detail link.
            activeWebView.addJavascriptInterface(new NativeAppBridge(), "NativniAplikace");
            if (ForecastApi.companion == null) {
                throw null;
            }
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
