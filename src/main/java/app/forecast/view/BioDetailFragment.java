/*
 * Shows one bio detail page in the inherited web view, picked by the area and day integers in the
 * fragment arguments, and opens info id 42 through InfoActivity when a context is present.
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

/**
 * Detail bio view fragment
 */
public final class BioDetailFragment extends BaseWebFragment {
    public Map<Integer, View> viewCache;

    public BioDetailFragment() {
        this.viewCache = new LinkedHashMap<>();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // With no arguments, or no active web view, no page is loaded.
        if (args != null) {
            WebView activeWebView = getActiveWebView();
            if (activeWebView != null) {
                // Bundle.getInt returns 0 for a missing key, so a bundle lacking area or day still
                // loads a page, with 0 in that slot.
                int area = args.getInt("area");
                int day = args.getInt("day");
                // For area 3 and day 1 the fragment part of the address ends in oblast=3&den=1.
                activeWebView.loadUrl("https://maps.forecast.example//static/html/bio/detail-v1.html#oblast=" + area + "&den=" + day);
            }
        }
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }
}
