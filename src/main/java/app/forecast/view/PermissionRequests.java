/*
 * Asks for location permissions in two steps for MainTabsFragment. requestLocation passes on to
 * the fragment's requestBackgroundLocation when foreground access is held.
 * requestBackgroundLocation here asks the location provider for a location once background access
 * is held.
 */
package app.forecast.view;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

public final class PermissionRequests {
    public static final String[] NOTIFICATION_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] BACKGROUND_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    public static final void requestBackgroundLocation(MainTabsFragment fragment) {
        FragmentActivity activity = fragment.requireActivity();
        String[] permissions = BACKGROUND_LOCATION_PERMISSIONS;
        // hasPermissions is true only when every listed permission is granted; it is given a copy
        // of the array.
        if (EasyPermissions.hasPermissions(activity, Arrays.copyOf(permissions, permissions.length))) {
            fragment.getViewModel().getLocationProvider().requestLocationNeeded();
        } else {
            // Without the permission, it is requested; the result arrives with code 2.
            fragment.requestPermissions(BACKGROUND_LOCATION_PERMISSIONS, 2);
        }
    }

    public static final void requestLocation(MainTabsFragment fragment) {
        FragmentActivity activity = fragment.requireActivity();
        String[] permissions = LOCATION_PERMISSIONS;
        if (EasyPermissions.hasPermissions(activity, Arrays.copyOf(permissions, permissions.length))) {
            fragment.requestBackgroundLocation();
        } else {
            // If either fine or coarse access is missing, both are requested again, and the result
            // arrives under code 1.
            fragment.requestPermissions(LOCATION_PERMISSIONS, 1);
        }
    }
}
