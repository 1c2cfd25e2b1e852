/*
 * Supplies one fixed debug message through a single shared instance, logged when widget
 * preferences are refreshed.
 */
package app.widget.refresh;

import kotlin.jvm.functions.Function0;

public final class ProcessItemsLog implements Function0<Object> {

    public static final ProcessItemsLog INSTANCE = new ProcessItemsLog();

    @Override
    public final Object invoke() {
        return "RefreshWidgetWorker.processWidgetUpdateItemResponses - refresh widget preferences";
    }

}
