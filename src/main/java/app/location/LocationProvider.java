/*
 * Supplies the device location to one LocationListener and reverse-geocodes points to place names
 * in Czech. requestLocationNeeded first asks the fused provider for its last known fix. A non-null
 * fix goes straight to the listener. A null fix starts high-accuracy updates, which keep arriving
 * through locationCallback until stopLocationUpdates is called. A missing permission or a failed
 * task ends in onLocation(null), so the listener must accept null.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class LocationProvider {

    public interface LocationListener {

        void onLocation(Location location);
    }

    public final FusedLocationProviderClient fusedClient;

    public final Geocoder geocoder;

    public final LocationCallback locationCallback;

    public final LocationListener listener;

    public LocationProvider(Context context, LocationListener listener) {
        this.listener = listener;
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        geocoder = new Geocoder(context, new Locale("cs", "CZ"));
        // Fixes delivered by the location updates reach the listener.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocation(result.getLastLocation());
            }
        };
    }

    public final void requestLocationNeeded() {
        try {
            // Reads the last known location
            // The last known location may be null; handleLocationResult then asks for live
            // updates.
            final Task<Location> task = fusedClient.getLastLocation();
            // Success and failure results are delivered on the main thread.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this::handleLocationResult);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, this::handleLocationFailure);
        } catch (SecurityException e) {
            // Thrown synchronously when location permission is not granted; the listener is told
            // there is no location.
            listener.onLocation(null);
        }
    }

    public final String getPlaceName(Location location) {
        try {
            // The Geocoder lookup blocks the calling thread and asks for at most one address.
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                final String subLocality = addresses.get(0).getSubLocality();
                // Prefers the sub-locality over the locality; the result may still be null if both
                // are missing.
                return subLocality == null ? addresses.get(0).getLocality() : subLocality;
            }
        } catch (IOException | IllegalArgumentException ignored) {}
        // Reached when no address is found, or when the lookup throws IOException (service
        // unavailable) or IllegalArgumentException (coordinates out of range).
        return null;
    }

    private void handleLocationFailure(final Exception exception) {
        listener.onLocation(null);
    }

    private void handleLocationResult(final Location location) {
        if (location != null) {
            listener.onLocation(location);
        } else {
            // No last known location, request fresh updates
            final LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A fix is requested about once per second and is never delivered faster than that.
            request.setInterval(1000L);
            request.setFastestInterval(1000L);
            // Removes any earlier registration of this callback, so repeated calls keep a single
            // active request.
            stopLocationUpdates();
            try {
                fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            } catch (SecurityException e) {
                listener.onLocation(null);
            }
        }
    }

    public final void stopLocationUpdates() {
        // Updates started by handleLocationResult continue until this is called.
        fusedClient.removeLocationUpdates(locationCallback);
    }
}
