package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.data.api.ForecastApi;
import app.location.BaseWebFragment;

import kotlin.jvm.internal.Intrinsics;

import cz.sysazo.chmu.activity.InfoActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detail bio view fragment
 */
public final class BioDetailFragment extends BaseWebFragment {
    public Map<Integer, View> viewCache;

    public BioDetailFragment() {
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "42");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewCache.clear();
    }

    @Override
    // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        Bundle bundle2 = getArguments();
        // With no s_2 bundle, or no active web view, no page is loaded.
        if (bundle2 != null) {
            WebView activeWebView = getActiveWebView();
            if (activeWebView != null) {
                ForecastApi.ApiCompanion apiCompanion = ForecastApi.companion;
                Bundle bundle3 = getArguments();
                // The keys must match those written by BioMapFragment.openBioDetail. A missing key
                // reads as 0.
                int i = bundle3 != null ? bundle3.getInt("area") : 0;
                Bundle bundle4 = getArguments();
                int i2 = bundle4 != null ? bundle4.getInt("day") : 0;
                if (apiCompanion == null) {
                    throw null;
                }
                // For example, area 3 and day 1 end the address with #oblast=3&den=1.
                activeWebView.loadUrl("https://maps.forecast.example//static/html/bio/detail-v1.html#oblast=" + i + "&den=" + i2);
            }
        }
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }
}
