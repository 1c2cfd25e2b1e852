/*
 * Wraps one exception in a zero-argument function whose invoke returns that same exception.
 * SaveLocalityList passes it to the logger.
 */
package app.data.locality;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ExceptionProvider extends Lambda<Object> implements Function0<Object> {
    public final Exception exception;

    public ExceptionProvider(Exception exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final Object invoke() {
        return this.exception;
    }
}
