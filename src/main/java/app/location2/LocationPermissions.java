package app.location2;

import android.Manifest;

public final class LocationPermissions {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static void ensureLocationPermission(BaseWebFragment fragment) {
        // If already granted, geolocation is allowed at once; otherwise the list is passed on with
        // 3.
        if (o.a.a.a(fragment.t0(), LOCATION_PERMISSIONS)) {
            fragment.allowGeolocation();
        } else {
            fragment.s0(LOCATION_PERMISSIONS, 3);
        }
    }
}
