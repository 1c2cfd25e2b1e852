package app.data.remote;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Třída slouží k zachycení výjimky operace<br>
 * @param t Výjimka<br>
 */
public final class ThrowableCapture extends Lambda<Object> implements Function0<Object> {
    public final Throwable t;

    /**
     * Keeps the throwable so that invoke hands it over unchanged.
     */
    public ThrowableCapture(Throwable t) {
        super(0);
        this.t = t;
    }

    @Override
    public final Object invoke() {
        return t;
    }
}
