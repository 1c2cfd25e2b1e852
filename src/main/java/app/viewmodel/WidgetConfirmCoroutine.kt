/*
 * Resolves the widget's locality, fetches today's weather and the ORP warning for it on the IO
 * dispatcher, and passes both results to ForecastConfirmationCoroutine on the main thread. The
 * function reads and writes the view model's locality fields. Each request uses the locality
 * settled in the first step. The weather request starts before the CSU code lookup, but the
 * warning request waits for that code.
 */
package app.viewmodel

import android.app.Application
import app.data.api.ForecastApi
import app.data.locality.LocalityRepository
import app.data.remote.RemoteDataSource
import app.geo.GridCalculator
import cz.sysazo.chmu.basic.data.entity.OrpWarning
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Both requests are async children of the receiver scope, so an exception thrown by either one
 * comes back out at its await.
 */
internal suspend fun CoroutineScope.confirm(
        viewModel: WidgetConfigurationViewModel,
        calendar: Calendar
) {
        // The pending init job is cancelled before selectedLocality is reassigned below.
        viewModel.initJob?.cancel()
        viewModel.selectedLocality =
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                        // Unless the current locality is used, the picked one wins. Otherwise the
                        // saved locality is used, then the current or default one.
                        if (!viewModel.useCurrentLocality && viewModel.selectedLocality != null)
                                viewModel.selectedLocality
                        else
                                viewModel.savedLocality
                                        ?: viewModel.currentLocalityProvider.getCurrentOrDefaultLocalityItem()
                }
        val areaIndex =
                GridCalculator.INSTANCE.toIndexOrCenter(
                        viewModel.selectedLocality?.rowIndex,
                        viewModel.selectedLocality?.colIndex
                )
        val weatherDeferred =
                async(kotlinx.coroutines.Dispatchers.IO) {
                        viewModel.weatherTodaySource.callSynchronouslyOnIo(
                                calendar,
                                areaIndex,
                                viewModel.selectedLocality?.name
                        )
                }
        // This runs while the weather request is already in flight, because that request only
        // needs the area index.
        if (viewModel.useCurrentLocality && viewModel.selectedLocality != null) {
                // For the current locality, take the CSU code of the first locality in the grid cell
                viewModel.selectedLocality?.csuCode =
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                // The result is written into selectedLocality, so the warning
                                // request below sees it. A null repository result sets csuCode to
                                // null.
                                LocalityRepository(viewModel.getApplication<Application>(), viewModel.executor)
                                        .loadFirstByAreaIndex(areaIndex.row, areaIndex.col)
                        }?.csuCode
        }
        val orpDeferred =
                async(kotlinx.coroutines.Dispatchers.IO) {
                        // When there is no CSU code, -1 is sent as the code.
                        RemoteDataSource<OrpWarning>().processStandardCallSynchronously(
                                ForecastApi.companion.getService().fetchOrpWarning(
                                        viewModel.selectedLocality?.csuCode ?: -1
                                )
                        )
                }
        // Both results are awaited before switching to Main, so the confirmation step gets both of
        // them.
        val weatherToday = weatherDeferred.await()
        val orpWarning = orpDeferred.await()
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                ForecastConfirmationCoroutine(
                        weatherToday,
                        orpWarning,
                        viewModel,
                        null
                ).invokeSuspend(Unit)
        }
}
