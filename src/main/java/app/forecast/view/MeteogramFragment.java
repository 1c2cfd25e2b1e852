/*
 * Shows a meteogram in a web view for the active locality and closes its activity when the device
 * turns from landscape back to portrait. onViewCreated reads the active area index from
 * LocalityPrefs and loads the page with its two coordinates. onStart builds the action bar title
 * from the same preferences, so preferences must be set before onStart runs. The orientation
 * listener is built in onActivityCreated, enabled in onResume and disabled in onPause.
 */
package app.forecast.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.data.prefs.LocalityPrefs;
import app.location.BaseWebFragment;

import cz.sysazo.chmu.activity.InfoActivity;

import kotlin.text.StringsKt;

import mu.KotlinLogging;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment pro zobrazení meteogramu<br>
 */
public final class MeteogramFragment extends BaseWebFragment {
    public OrientationEventListener orientationListener;
    public LocalityPrefs preferences;
    /**
     * Set once a landscape reading arrives; only after that can a portrait reading finish the
     * activity.
     */
    public boolean wasLandscape;
    public Map<Integer, View> viewCache;

    public MeteogramFragment() {
        super();
        viewCache = new LinkedHashMap<>();
        // The logger is created but not kept.
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }

    /**
     * Builds the orientation listener, which onResume enables and onPause disables.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Context context = getContext();
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles 45–135 and 225–315 count as landscape, and 0–22 or 338–360 count as
                // portrait. Readings in between, and -1 for an unknown orientation, match neither,
                // so a tilt near 30 degrees changes nothing.
                boolean landscape = (45 <= orientation && orientation < 136) || (225 <= orientation && orientation < 316);
                boolean portrait = (orientation >= 0 && orientation < 23) || (338 <= orientation && orientation < 361);
                if (!MeteogramFragment.this.wasLandscape && landscape) {
                    MeteogramFragment.this.wasLandscape = true;
                } else if (MeteogramFragment.this.wasLandscape && portrait && MeteogramFragment.this.isResumed()) {
                    // Po návratu do portrétu se zavře aktivita s meteogramem
                    MeteogramFragment.this.wasLandscape = false;
                    // finish is called only while the fragment has an activity.
                    Activity activity = MeteogramFragment.this.getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        };
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        // Without a context, for instance while the fragment is detached, no activity is started.
        if (context != null) {
            Intent intent = new Intent(context, InfoActivity.class);
            intent.putExtra("DetailActivity.infoAsset", "10");
            intent.putExtra("DetailActivity.landscape", true);
            context.startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is null here if onResume found that the device cannot detect orientation.
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            if (listener.canDetectOrientation()) {
                listener.enable();
            } else {
                // A device that cannot detect orientation drops the listener, so later onResume
                // and onPause calls skip it.
                this.orientationListener = null;
            }
        }
        logScreenView("Meteogram");
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Object[] args = new Object[2];
            args[0] = getString(cz.sysazo.chmu.basic.R.string.nav_meteogram);
            // A missing stored title leaves the text after the colon empty.
            String title = preferences.prefs.getString("locality_today_active_title", null);
            args[1] = title == null ? "" : title;
            actionBar.setTitle(String.format("%s: %s", args));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Context context = view.getContext();
        LocalityPrefs localityPrefs = new LocalityPrefs(context);
        preferences = localityPrefs;
        // Without a stored area index, nothing is loaded.
        CharSequence areaIndex = localityPrefs.prefs.getString("locality_today_active_area_index", null);
        // Index oblasti je uložen ve tvaru "<x>x<y>"
        // The string is split at every 'x', so "1x2x3" gives three parts and only the
        // first two are used.
        List<String> parts = areaIndex != null ? StringsKt.split(areaIndex, new char[]{'x'}, false, 0) : null;
        if (parts != null) {
            WebView webView = getActiveWebView();
            if (webView != null) {
                // For "12x34" this gives x=12 and y=34, which go into the page's fragment as
                // x=12&y=34.
                int x = Integer.parseInt(parts.get(0));
                int y = Integer.parseInt(parts.get(1));
                webView.loadUrl("https://data.weather.example//static/html/meteogram-v2.html#x=" + x + "&y=" + y);
            }
        }
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }
}
