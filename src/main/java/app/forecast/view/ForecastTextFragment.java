/*
 * Builds a spinner of eight forecast periods and loads a web page into the base class's WebView
 * for whichever period is chosen. When the view is created, the labels are worked out in order:
 * three fixed relative labels, four weekday names counted from today's date, and a long-term label
 * last. The selection listener turns the chosen position into the page's fragment parameter. View
 * lookups go through a per-fragment cache that is emptied when the view is destroyed, so a
 * recreated view is looked up afresh.
 */
package app.forecast.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import app.resources.ViewIds;
import app.location.BaseWebFragment;

import cz.sysazo.chmu.activity.InfoActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ForecastTextFragment extends BaseWebFragment {

    /**
     * Maps resource ids to views of the current view hierarchy only; it is emptied in
     * onDestroyView and clearViewCache so views from a destroyed hierarchy are never handed out
     * again.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public Integer getWebViewResId() {
        return cz.sysazo.chmu.basic.R.id.webview;
    }

    @Override
    public Integer getLayoutResId() {
        return cz.sysazo.chmu.basic.R.layout.fragment_forecast_text;
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "14");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        AppCompatSpinner daySelector = (AppCompatSpinner) findCachedViewById(ViewIds.day_select);

        Context context = view.getContext();
        // Positions 0 to 2 are today, tonight and tomorrow, 3 to 6 are weekday names and 7 is the
        // long-term forecast; each position plus one is the page parameter the listener sends.
        String[] dayLabels = new String[8];
        for (int i = 0; i < 8; i++) {
            String label;
            switch (i) {
                case 0: {
                    String prefix = getString(cz.sysazo.chmu.basic.R.string.forecast_text_prefix);
                    label = String.format(prefix, getString(cz.sysazo.chmu.basic.R.string.forecast_text_today));
                    break;
                }
                case 1: {
                    String prefix = getString(cz.sysazo.chmu.basic.R.string.forecast_text_prefix);
                    label = String.format(prefix, getString(cz.sysazo.chmu.basic.R.string.forecast_text_tonight));
                    break;
                }
                case 2: {
                    String prefix = getString(cz.sysazo.chmu.basic.R.string.forecast_text_prefix);
                    label = String.format(prefix, getString(cz.sysazo.chmu.basic.R.string.forecast_text_tomorrow));
                    break;
                }
                case 7:
                    label = getString(cz.sysazo.chmu.basic.R.string.forecast_text_long_term);
                    break;
                default: {
                    Calendar forecastDate = Calendar.getInstance();
                    // The offset is i - 1 because position 1 (tonight) is still today and position
                    // 2 is tomorrow, so position 3 is two days ahead; on a Monday, i = 3 gives
                    // Wednesday and i = 6 gives Saturday, and adding to DAY_OF_WEEK moves the date
                    // on into the following weeks.
                    forecastDate.add(Calendar.DAY_OF_WEEK, i - 1);
                    String prefix = getString(cz.sysazo.chmu.basic.R.string.forecast_text_prefix);

                    String[] days = getResources().getStringArray(cz.sysazo.chmu.basic.R.array.forecast_text_days);
                    // index into the Monday-first list of day names
                    int dayOfWeek;
                    // Calendar numbers the days Sunday = 1 to Saturday = 7, and this switch shifts
                    // them so Monday = 0 and Sunday = 6, matching the order of forecast_text_days,
                    // which therefore needs at least seven entries; the default throws only for a
                    // value outside 1 to 7.
                    switch (forecastDate.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            dayOfWeek = 6;
                            break;
                        case Calendar.MONDAY:
                            dayOfWeek = 0;
                            break;
                        case Calendar.TUESDAY:
                            dayOfWeek = 1;
                            break;
                        case Calendar.WEDNESDAY:
                            dayOfWeek = 2;
                            break;
                        case Calendar.THURSDAY:
                            dayOfWeek = 3;
                            break;
                        case Calendar.FRIDAY:
                            dayOfWeek = 4;
                            break;
                        case Calendar.SATURDAY:
                            dayOfWeek = 5;
                            break;
                        default:
                            throw new IllegalStateException("Den " + forecastDate.get(Calendar.DAY_OF_WEEK)
                                    + " neexistuje");
                    }
                    // The prefix is a format string with one placeholder that takes the day name,
                    // as for the three fixed labels above.
                    label = String.format(prefix, days[dayOfWeek]);
                    break;
                }
            }
            dayLabels[i] = label;
        }

        ArrayAdapter<String> adapter =
                new StringArrayAdapter(context, android.R.layout.simple_spinner_item, dayLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySelector.setAdapter(adapter);

        daySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                WebView webView = getWebView();
                if (webView != null) {
                    webView.loadUrl("https://weather-service.example//static/html/predpoved-textova-v2.html#typ="
                            + (position + 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen name on every resume, including a return from another screen.
        logScreenView("ForecastText");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied after the base class has torn down the view, so the next onViewCreated finds the
        // spinner in the new hierarchy instead of the old one.
        viewCache.clear();
    }

    /**
     * Memoizes view lookups by id. Returns null while there is no view. Misses are not cached, so
     * a later call looks the view up again.
     */
    public View findCachedViewById(int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(resId);
            if (view != null) {
                viewCache.put(resId, view);
            }
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }
}
