/*
 * Immutable latitude/longitude pair in degrees that rejects out-of-range values when constructed
 * and compares by exact coordinate values.
 */
package app.geo;

import java.util.Arrays;
import java.util.Locale;

public class GeoPoint {

    /**
     * Default point; GridCalculator.toIndexOrCenter falls back to the grid cell of this point.
     */
    public static final GeoPoint CENTER = new GeoPoint(49.7437572, 15.3386383);

    public final double latitude, longitude;

    public GeoPoint(double latitude, double longitude) {
        // Bounds are inclusive, so ±90 and ±180 are accepted; anything outside throws with the
        // offending value in the message.
        if (latitude < -90 || latitude > 90)
            throw new IllegalArgumentException(String
                    .format("Zeměpisná šířka musí být v rozsahu -90° až 90°, zadána hodnota %f°.", latitude));
        if (longitude < -180 || longitude > 180)
            throw new IllegalArgumentException(String
                    .format("Zeměpisná délka musí být v rozsahu -180° až 180°, zadána hodnota %f°.", longitude));
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) obj;
        return latitude == other.latitude && longitude == other.longitude;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[]{longitude, latitude});
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator on any device; %f prints six decimals,
        // so CENTER gives "49.743757, 15.338638".
        return String.format(Locale.ROOT, "%f, %f", latitude, longitude);
    }

}
