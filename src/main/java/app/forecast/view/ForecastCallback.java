/*
 * Callback interface with one method for ready and one for reset.
 */
package app.forecast.view;

public interface ForecastCallback {
    void onReady();

    void onReset();
}
