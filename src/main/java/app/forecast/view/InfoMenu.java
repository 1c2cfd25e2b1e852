/*
 * Nested contract: a page implementing ForecastPage must provide showInfo for the info item.
 */
package app.forecast.view;

/**
 * Screens whose options menu carries the "info" item.
 */
public interface InfoMenu {

    /**
     * A page that opens its own info page when the "info" item is chosen.
     */
    interface ForecastPage {
        void showInfo();
    }
}
