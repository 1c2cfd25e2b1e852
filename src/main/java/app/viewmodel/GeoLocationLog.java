/*
 * Builds a debug message from the stored GeoPoint only when invoked, so the string is never made
 * if the message is not logged.
 */
package app.viewmodel;

import app.geo.GeoPoint;

import kotlin.jvm.functions.Function0;

public final class GeoLocationLog implements Function0<Object> {

    public final GeoPoint location;

    public GeoLocationLog(GeoPoint location) {
        this.location = location;
    }

    @Override
    public final Object invoke() {
        return "GeoLocation = " + location;
    }

}
