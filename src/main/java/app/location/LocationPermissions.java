/*
 * Enables web geolocation at once when fine location permission is already held, otherwise asks
 * the user for it.
 */
package app.location;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

public final class LocationPermissions {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static void ensureLocationPermission(BaseWebFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireActivity(), LOCATION_PERMISSIONS)) {
            fragment.allowGeolocation();
        } else {
            // Request code 3 is what the fragment's permission result callback receives.
            fragment.requestPermissions(LOCATION_PERMISSIONS, 3);
        }
    }
}
