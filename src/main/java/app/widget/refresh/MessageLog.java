/*
 * Wraps a fixed message as a log supplier; invoke returns the stored string as it is.
 */
package app.widget.refresh;

import kotlin.jvm.functions.Function0;

public final class MessageLog implements Function0<Object> {

    public final String message;

    public MessageLog(String message) {
        this.message = message;
    }

    @Override
    public final Object invoke() {
        return message;
    }

}
