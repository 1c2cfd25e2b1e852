/*
 * Declares a callback that receives a prepared Bundle of arguments.
 */
package app.forecast.view;

import android.os.Bundle;

public interface BundleCallback {
    void onBundleReady(Bundle args);
}
