/*
 * Precipitation forecast screen on PageWebFragment: it supplies the forecast map address through
 * buildUrl, opens info id 12 through InfoActivity, and logs the FallForecast screen view from
 * onReady and from onResume.
 */
package app.forecast.view;

import android.content.Context;
import android.view.View;

import cz.sysazo.chmu.activity.InfoActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment for precipitation forecast
 */
public final class PrecipitationForecastFragment extends PageWebFragment {
    public Map<Integer, View> viewCache;

    public PrecipitationForecastFragment() {
        this.viewCache = new LinkedHashMap<>();
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "12");
        }
    }

    @Override
    public String buildUrl() {
        return "https://maps.forecast.example//static/html/aladin/mapa-v5.html#typ=srazky";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewCache.clear();
    }

    @Override
    public void onReady() {
        super.onReady();
        logScreenView("FallForecast");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inherited started flag gates this log; while it is false, a resume logs nothing and
        // only onReady does.
        if (this.started) {
            logScreenView("FallForecast");
        }
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }
}
