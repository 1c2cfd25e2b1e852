/*
 * Refreshes the forecast home-screen widgets in a background WorkManager job. For each widget id,
 * a widget that follows the current locality is first moved to the device's present location, then
 * one IO-dispatched fetch of hourly weather and district warning is started. The results are
 * awaited in widget order, merged into each widget's stored item and saved, and then a broadcast
 * tells the widget provider to redraw. Widget items exist only in WidgetPrefs, so each step
 * reloads them by id.
 */
package cz.sysazo.chmu.basic.service

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.data.api.ForecastApi
import app.location.CurrentLocalityProvider
import app.location.ForecastKt.currentHourItem
import app.location.ForecastKt.getSurroundingHours
import app.widget.Result as ApiResult
import app.widget.WidgetUpdateItem
import app.widget.copy
import app.data.locality.LocalityRepository
import app.data.remote.RemoteDataSource
import app.data.prefs.WidgetPrefs
import app.widget.refresh.WidgetRefreshScheduler.weatherTodaySource
import app.widget.refresh.WidgetRefreshScheduler.workExecutor
import app.geo.GridCalculator
import cz.sysazo.chmu.basic.data.entity.OrpWarning
import cz.sysazo.chmu.basic.widget.ForecastWidgetProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import mu.KLoggable
import mu.KLogger
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class RefreshWidgetScheduler {

    companion object {

        class RefreshWidgetWorker(context: Context, workerParams: WorkerParameters) :
            CoroutineWorker(context, workerParams), KLoggable {

            override val logger: KLogger = logger()

            /**
             * Per-widget item store keyed by widget id, and the only state the worker's methods
             * share.
             */
            private val widgetStore = WidgetPrefs(applicationContext)

            private val locationProvider = CurrentLocalityProvider(applicationContext, 500L, 6)

            /**
             * The fetches run concurrently, while location refreshes run one after another inside
             * the loop. With no widget ids, updateWidgets only sends the broadcast and returns
             * success.
             */
            override suspend fun doWork() = coroutineScope {
                logger.debug { "RefreshWidgetWorker started" }
                val ids = ForecastWidgetProvider.getWidgetIds(applicationContext)
                val list: ArrayList<Pair<Int, Deferred<WidgetUpdateItem?>>> = ArrayList()
                ids.forEach {
                    // The location is saved before the fetch is launched because fetchWidgetData
                    // reads the locality back from the store; in the other order the fetch would
                    // use the previous location.
                    if (widgetStore.loadWidgetItem(it).localityItem.isCurrentLocality) refreshWidget(it)

                    // Each widget's weather request is made for a UTC instant captured on its own
                    // loop pass.
                    val time = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    logger.debug { "RefreshWidgetWorker for widgetId: $it" }
                    val deferredData = async(Dispatchers.IO) {
                        fetchWidgetData(it, time)
                    }

                    list.add(Pair(it, deferredData))
                }

                updateWidgets(list)
            }

            /**
             * Together, this part is responsible for creating extended Widget Item and saving it.
             */
            suspend fun updateWidgets(list: ArrayList<Pair<Int, Deferred<WidgetUpdateItem?>>>): ListenableWorker.Result {
                // Cleared by any null result; that widget keeps its stored values and the job
                // returns retry.
                var isAllSuccessfully = true
                list.forEach {
                    val widgetData = it.second.await()
                    if (widgetData == null) {
                        isAllSuccessfully = false
                        return@forEach
                    }
                    val weatherItem = widgetData.weatherToday
                    val allHours = weatherItem.hourForecast ?: listOf()
                    val currentHourItem = currentHourItem(allHours)
                    val hours = getSurroundingHours(weatherItem)
                    val currDate = currentHourItem?.time ?: Date()
                    val cal = Calendar.getInstance()
                    cal.time = currDate
                    val hour = cal.get(Calendar.HOUR_OF_DAY)
                    // The hour comes from the matching forecast hour, or from now if none matches,
                    // in the default time zone. Hours 9 through 20 count as day, so 20 gives day
                    // and 21 or 8 gives night.
                    val isNight = !(hour in 9..20)
                    // Missing forecast values fall back to 0 and a missing warning to -1; all
                    // other stored fields are kept.
                    val currentItem =
                        widgetStore.loadWidgetItem(it.first).copy(
                            temperatureNow = currentHourItem?.temperature ?: 0,
                            temperatureFirst = hours.first?.temperature ?: 0,
                            temperatureSecond = hours.second?.temperature ?: 0,
                            weatherIcon = currentHourItem?.weatherIcon ?: 0,
                            isNight = isNight,
                            warning = widgetData.warning.warning ?: -1
                        )
                    logger.debug { "Widget item processed" }
                    widgetStore.saveWidgetItem(it.first, currentItem)
                }

                // Sent even after failures, so the provider redraws from whatever was saved.
                val intent = Intent("cz.sysazo.chmu.action_update_widget")
                intent.setClass(applicationContext, ForecastWidgetProvider::class.java)
                applicationContext.sendBroadcast(intent)
                logger.debug { "RefreshWidgetWorker finished, success: $isAllSuccessfully" }

                return if (isAllSuccessfully) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
            }

            /**
             * This is an important part for acquiring new location coordinates and location name.
             */
            suspend fun refreshWidget(widgetId: Int) {
                val currentLocality = locationProvider.getCurrentOrDefaultLocalityItem()
                val oldWidget = widgetStore.loadWidgetItem(widgetId)
                val oldLocation = oldWidget.localityItem
                // Only the name and grid indices change; the rest of the stored locality,
                // including its current-locality flag, is kept.
                val newLocation = oldLocation.copy(
                    name = currentLocality.name,
                    rowIndex = currentLocality.rowIndex,
                    colIndex = currentLocality.colIndex
                )
                val newItem = oldWidget.copy(localityItem = newLocation)
                logger.debug { "Widget location updated" }
                widgetStore.saveWidgetItem(widgetId, newItem)
            }

            private suspend fun fetchWidgetData(
                widgetId: Int,
                time: Calendar
            ): WidgetUpdateItem? {
                val widget = widgetStore.loadWidgetItem(widgetId)
                val locality = widget.localityItem
                val gridLocality = widgetStore.loadWidgetItem(widgetId).localityItem
                val locIndex = GridCalculator.INSTANCE.toIndexOrCenter(gridLocality.rowIndex, gridLocality.colIndex)
                val weatherResponse = weatherTodaySource.callSynchronouslyOnIo(time, locIndex, null)

                // The looked-up code is written onto the loaded locality object but not saved, so
                // it only feeds the warning request.
                if (locality.isCurrentLocality && locality.rowIndex != null && locality.colIndex != null) {
                    val localityDataSource = LocalityRepository(applicationContext, workExecutor)
                    val foundItem =
                        localityDataSource.loadFirstByAreaIndex(locality.rowIndex!!, locality.colIndex!!)
                    locality.csuCode = foundItem?.csuCode
                }

                // A missing code sends -1 to the warning request.
                val warningResponse = RemoteDataSource<OrpWarning>()
                    .processStandardCallSynchronously(ForecastApi.companion.service.fetchOrpWarning(locality.csuCode ?: -1))
                logger.debug { warningResponse }
                // Both requests must succeed; a single failure discards the other result and
                // yields null.
                if (weatherResponse is ApiResult.Success && warningResponse is ApiResult.Success) {
                    logger.debug { "weather and warning responses are successful" }
                    return WidgetUpdateItem(
                        weatherResponse.value,
                        warningResponse.value
                    )
                }
                logger.debug { "weather or warning requests failed" }
                return null
            }
        }
    }
}
