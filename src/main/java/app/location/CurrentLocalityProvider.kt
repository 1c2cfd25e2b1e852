/*
 * Builds a LocalityItem for the device position, placing it in a grid cell through GridCalculator.
 * The LocationProvider callback writes each reported fix into lastLocation, which
 * getCurrentLocation reads. getCurrentOrDefaultLocalityItem checks the coarse location permission,
 * requests a location, then polls lastLocation up to tries times with delay-millisecond pauses. It
 * builds the item from that fix, or falls back to one centred on GeoPoint.CENTER. lastLocation is
 * not cleared here, so later calls can reuse an earlier fix.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import app.geo.GeoPoint
import app.geo.GridCalculator
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mu.KLoggable
import mu.KLogger

class CurrentLocalityProvider(private val context: Context, private val delay: Long, private val tries: Int) : KLoggable {

    override val logger: KLogger = logger()

    var lastLocation: Location? = null //TODO when/how to reset?

    /**
     * Each callback overwrites lastLocation, including with null.
     */
    val locationTracker = LocationProvider(context, object : LocationProvider.LocationListener {
        override fun onLocation(location: Location?) {
            lastLocation = location
        }
    })

    suspend fun getCurrentLocation(): LocalityItem? {
        var name: String? = null
        var geopoint: GeoPoint? = null

        // Local snapshot, so a callback arriving mid-method cannot swap the location between the
        // checks and the reads.
        val loc = lastLocation
        if (loc != null) {
            // A null place name falls back to the generic current-location string.
            name = withContext(Dispatchers.Default) { locationTracker.getPlaceName(loc) }?:context.getString(R.string.current_location)
            try {
                geopoint = GeoPoint(loc.latitude, loc.longitude)
            } catch (e: IllegalArgumentException) {  // invalid latitude or longitude
                geopoint = GeoPoint.CENTER // use the center point
            }
        }

        // null if lastLocation is not initialized yet
        val index = GridCalculator.INSTANCE.indexOf(geopoint) ?: return null

        logger.debug { "returning location: $lastLocation" }
        // Uses the same -97 id as defaultLocalityItem; only the name and grid cell differ.
        return LocalityItem(-97, null, name, null, index.row, index.col)
    }

    // e.g. when permission is not granted
    fun defaultLocalityItem(): LocalityItem {
        logger.debug { "Returning default location" }
        // Assumes CENTER always maps to a grid cell; otherwise this throws NullPointerException.
        val defaultIndex = GridCalculator.INSTANCE.indexOf(GeoPoint.CENTER)!!
        return LocalityItem(-97, null, context.getString(R.string.default_location), null, defaultIndex.row, defaultIndex.col)
    }

    suspend fun getCurrentOrDefaultLocalityItem(): LocalityItem {
        // we have permission?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 the runtime check is skipped.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                return defaultLocalityItem()
            }
        }

        locationTracker.requestLocationNeeded() // location is asynchronous

        // wait for location up to the given number of tries
        withContext(Dispatchers.Main){
            // With tries of zero or less the loop never runs and no wait happens; with tries 5 and
            // delay 200 the wait is at most 1000 ms.
            for (t in 1..tries) {
                if (lastLocation == null) {
                    logger.debug { "waiting for location, try: $t" }
                    // With delay 0 the loop only re-checks, without pausing.
                    withContext(Dispatchers.Default) { if (delay > 0) delay(delay) }
                } else {
                    // Stops polling as soon as a fix has arrived.
                    break
                }
            }
        }

        // fall back to the default locality if no location is available
        return getCurrentLocation() ?: defaultLocalityItem()
    }
}
