/*
 * Base fragment that tracks readiness in a resumed flag, which onReady sets and onReset clears,
 * and handles options-menu selections only while that flag is set. It keeps a view-id cache that
 * is emptied whenever the view is destroyed.
 */
package app.forecast.view;

import android.view.MenuItem;
import android.view.View;

import app.location.BaseFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VisibilityAwareFragment extends BaseFragment implements ForecastCallback {
    public boolean resumed;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.resumed && super.onOptionsItemSelected(item);
    }

    @Override
    public void onReady() {
        this.resumed = true;
    }

    @Override
    public void onReset() {
        this.resumed = false;
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
