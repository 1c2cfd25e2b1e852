package app.forecast.view;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Objekt nese zprávu při neudělení práv pro zjištění aktuální polohy zařízení<br>
 */
public final class LocationDeniedMessage extends Lambda<Object> implements Function0<Object> {
    /**
     * This is a shared instance because invoke always returns the same fixed text.
     */
    public static final LocationDeniedMessage INSTANCE = new LocationDeniedMessage();

    public LocationDeniedMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "location permission denied";
    }
}
