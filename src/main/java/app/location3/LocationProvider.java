package app.location3;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import g.b.a.b.e.m.l.n_2;
import g.b.a.b.k.a;
import g.b.a.b.k.a0;
import g.b.a.b.o.f_2;
import g.b.a.b.o.g0;
import g.b.a.b.o.k_2;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class LocationProvider {

    public interface LocationListener {

        void onLocation(Location location);
    }

    public final a fusedClient;

    public final Geocoder geocoder;

    public final g.b.a.b.k.b_2 locationCallback;

    public final LocationListener listener;

    /**
     * Every failure path reports to the listener with a null location.
     */
    public LocationProvider(Context context, LocationListener listener) {
        super();
        this.listener = listener;
        fusedClient = g.b.a.b.k.c.a(context);
        // Place names come back in Czech regardless of the device locale.
        geocoder = new Geocoder(context, new Locale("cs", "CZ"));
        // Empty callback: fixes delivered to it never reach the listener.
        locationCallback = new g.b.a.b.k.b_2() {};
    }

    public final void requestLocation() {
        try {
            // Reads the last known location
            final n_2.a taskBuilder = new n_2.a<>();
            taskBuilder.a = new a0(fusedClient);
            taskBuilder.d = 2414;
            // The last known location may be null; handleLocationResult then asks for live
            // updates.
            final g0 task = (g0) fusedClient.b(0, taskBuilder.a());
            task.c(k_2.a, (f_2<Location>) this::handleLocationResult);
            task.b(k_2.a, (g.b.a.b.o.e_2) this::handleLocationFailure);
        } catch (SecurityException e) {
            // Without location permission the listener gets null.
            listener.onLocation(null);
        }
    }

    /**
     * Prefers sub-locality over locality; null when geocoding fails, finds nothing or has neither
     * name.
     */
    public final String getPlaceName(Location location) {
        try {
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                final String subLocality = addresses.get(0).getSubLocality();
                return subLocality == null ? addresses.get(0).getLocality() : subLocality;
            }
        } catch (IOException | IllegalArgumentException ignored) {}
        return null;
    }

    private void handleLocationFailure(final Exception it) {
        listener.onLocation(null);
    }

    private void handleLocationResult(final Location location) {
        if (location != null) {
            listener.onLocation(location);
        } else {
            // No last known location, request fresh updates
            final LocationRequest request = new LocationRequest();
            request.n = 100;
            LocationRequest.d(1000L);
            request.o = 1000L;
            if (!request.q) {
                request.p = (long) (1000L / 6.0);
            }
            LocationRequest.d(1000L);
            request.q = true;
            request.p = 1000L;
            // The same callback object is reused, so any earlier registration is stopped before
            // registering again.
            stopLocationUpdates();
            try {
                fusedClient.d(request, locationCallback, Looper.getMainLooper());
            } catch (SecurityException e) {
                listener.onLocation(null);
            }
        }
    }

    public final void stopLocationUpdates() {
        fusedClient.c(locationCallback);
    }
}
