/*
 * Turns location callbacks into locality updates once the initial load finishes. A valid
 * coordinate with a grid index starts CurrentLocationCoroutine. A null location, an invalid
 * coordinate pair or a point without a grid index falls back to setDefaultLocality.
 */
package app.viewmodel

import android.location.Location
import app.geo.GeoPoint
import app.geo.GridCalculator
import app.location.LocationProvider
import kotlinx.coroutines.launch

internal class LocationUpdateListener(private val viewModel: MainViewModel) : LocationProvider.LocationListener {
  override fun onLocation(location: Location?) {
    viewModel.launch {
      viewModel.localities = viewModel.initJob.await()
      if (location != null) {
        // Only an invalid coordinate pair falls back to the default locality here
        val currentLoc = try {
          GeoPoint(location.latitude, location.longitude)
        } catch (e: IllegalArgumentException) {
          viewModel.setDefaultLocality(false, true)
          null
        }
        if (currentLoc != null) {
          viewModel.logger.debug(GeoLocationLog(currentLoc))
          val areaIndex = GridCalculator.INSTANCE.indexOf(currentLoc)
          if (areaIndex != null) {
            // The name lookup runs in its own coroutine, so this one ends without waiting for it.
            viewModel.launch { CurrentLocationCoroutine(viewModel, areaIndex, location).run() }
          } else {
            viewModel.setDefaultLocality(false, true)
          }
        }
      } else {
        // A null location is the only case that passes true as the first argument.
        viewModel.setDefaultLocality(true, true)
      }
    }
  }
}
