/*
 * Computes a place name for one location on the Default dispatcher, then passes it with its grid
 * index to resolveLocality.
 */
package app.viewmodel

import android.location.Location
import app.geo.GridIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CurrentLocationCoroutine(
  private val viewModel: MainViewModel,
  private val areaIndex: GridIndex,
  private val location: Location) {
  suspend fun run() {
    val locality = withContext(Dispatchers.Default) { viewModel.getLocationProvider().getPlaceName(location) }
    // A null name is passed on as an empty string.
    viewModel.resolveLocality(areaIndex, locality ?: "")
  }
}
