/*
 * Restarts the locality load by cancelling the current initJob and starting a fresh repository
 * load on IO. It then awaits the result and reapplies the last grid index and title.
 */
package app.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class LocalityListUpdateCoroutine(private val viewModel: MainViewModel, private val scope: CoroutineScope) {
  suspend fun run() {
    viewModel.initJob.cancel()
    viewModel.initJob = scope.async(Dispatchers.IO) { viewModel.localityRepository.loadSelectedSynchronously() }
    viewModel.localities = viewModel.initJob.await()
    // These are the areaIndex and pendingTitle stored by the latest LocalityMatchCoroutine run,
    // and either may be null.
    viewModel.resolveLocality(viewModel.areaIndex, viewModel.pendingTitle)
  }
}
