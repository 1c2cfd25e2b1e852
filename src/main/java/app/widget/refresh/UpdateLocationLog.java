/*
 * Supplies one fixed debug message through a single shared instance, naming the location update
 * step.
 */
package app.widget.refresh;

import kotlin.jvm.functions.Function0;

public final class UpdateLocationLog implements Function0<Object> {

    public static final UpdateLocationLog INSTANCE = new UpdateLocationLog();

    @Override
    public final Object invoke() {
        return "RefreshWidgetWorker.updateWidgetCurrentLocation";
    }

}
