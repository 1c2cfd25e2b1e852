/*
 * Passes location results into the fragment's active WebView by calling page-level JavaScript
 * callbacks.
 */
package app.location;

import android.location.Location;

import java.util.Locale;

public final class WebLocationListener implements LocationProvider.LocationListener {
    public final BaseWebFragment fragment;

    public WebLocationListener(BaseWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLocation(Location location) {
        if (location != null) {
            final var view = fragment.getActiveWebView();
            if (view != null) {
                // Locale.US keeps a dot as the decimal separator, so the numbers stay valid
                // JavaScript; %f rounds to six decimals, so 50.0755381 becomes 50.075538.
                final String script = String.format(Locale.US,
                        "window.geolocationSuccessCallback({coords: {latitude:%f, longitude:%f}})",
                        location.getLatitude(),
                        location.getLongitude()
                );
                view.evaluateJavascript(script, null);
            }
        } else {
            // A null location calls the error callback instead; without an active view, the result
            // is dropped.
            final var view = fragment.getActiveWebView();
            if (view != null) {
                view.evaluateJavascript("window.geolocationErrorCallback()", null);
            }
        }
    }
}
