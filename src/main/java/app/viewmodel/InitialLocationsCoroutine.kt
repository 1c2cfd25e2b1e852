/*
 * Waits for the initial load job, keeps its localities on the view model, then publishes them to
 * localitiesData on Main.
 */
package app.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitialLocationsCoroutine(private val viewModel: MainViewModel) {
  suspend fun run() {
    viewModel.localities = viewModel.initJob.await()
    withContext(Dispatchers.Main) {
      viewModel.localitiesData.value = viewModel.localities
    }
  }
}
