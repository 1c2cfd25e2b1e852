package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Objekt nese zprávu při neudělení práv pro zjištění polohy zařízení na pozadí<br>
 */
public final class BackgroundLocationDeniedMessage extends Lambda<Object> implements Function0<Object> {
    /**
     * This is a shared instance because invoke always returns the same fixed text, so one object
     * suffices.
     */
    public static final BackgroundLocationDeniedMessage INSTANCE = new BackgroundLocationDeniedMessage();

    public BackgroundLocationDeniedMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "location background permission denied";
    }
}
