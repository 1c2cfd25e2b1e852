/*
 * Loads today's weather for a locality's grid cell and publishes it through the weather, error and
 * loading LiveData fields. onLocalityChanged builds a GridIndex from the locality's row and column
 * and passes it to loadData, or publishes a LocalityException when either index is missing.
 * loadData rounds the UTC time down to a 6-hour slot, cancels any earlier load, and fetches on the
 * IO dispatcher. It then publishes either the result or the failure and clears the loading flag.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.data.prefs.LocalityException
import app.data.prefs.LocalityPrefs
import app.geo.GridIndex
import app.location.WeatherTodaySource
import app.widget.Result
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import cz.sysazo.chmu.basic.data.entity.WeatherToday
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KLoggable
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.TimeZone

class TodayPageViewModel(application: Application) : BaseViewModel(application), KLoggable {

	@JvmField
	val weather = MutableLiveData<WeatherToday>()
	@JvmField
	val error = MutableLiveData<Throwable>()
	@JvmField
	val loading = MutableLiveData<Boolean>()

	private var loadJob: Job? = null
	/**
	 * Read by buildTitle while the load runs, so the title reflects whatever locality is stored
	 * when the IO block executes.
	 */
	private var locality: LocalityItem? = null
	@JvmField
	var areaIndex: GridIndex? = null
	private val localityFormat by lazy { application.getString(R.string.locality_name_with_district) }
	@JvmField
	val localityStore = lazy { LocalityPrefs(application.applicationContext) }
	private val dataSource = WeatherTodaySource()

	fun onLocalityChanged(locality: LocalityItem?) {
		this.locality = locality

		// Null when the locality is null or lacks either the row or the column index.
		val areaIndexTemp = locality?.run {
			rowIndex?.let { rowIndex -> colIndex?.let { colIndex -> GridIndex(rowIndex, colIndex) } }
		}
		if (areaIndexTemp != null) {
			logger.debug { "${javaClass.simpleName} init - call loadData()" }
			loadData(areaIndexTemp)
		} else {
			// No load starts here, so loading is left as it was and the previous weather value
			// stays.
			error.value = LocalityException(locality)
		}
	}

	fun loadData(areaIndex: GridIndex) {

		// For the current locality this gives the current-location string paired with the name;
		// otherwise it gives the district-formatted name, the bare name, or "", paired with null.
		fun buildTitle(): Pair<String, String?> {
			val localityItem = locality
			return when {
				localityItem != null && localityItem.isCurrentLocality -> getStringResource(R.string.current_location) to localityItem.name
				else -> (localityItem?.let { item -> item.name?.let { name -> item.district?.let { districtName -> localityFormat.format(name, districtName) } ?: name } } ?: "") to null
			}
		}

		val requestDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
		logger.debug { "requestDateTime before convert = ${requestDateTime.time}" }
		// truncate to the start of the current 6-hour interval
		requestDateTime[HOUR_OF_DAY] /= 6
		requestDateTime[HOUR_OF_DAY] *= 6
		requestDateTime[MINUTE] = 0
		requestDateTime[SECOND] = 0
		requestDateTime[MILLISECOND] = 0

		logger.debug {
			"${javaClass.simpleName}.loadData()\n" +
					"title = ${buildTitle()}\n" +
					"areaIndex (now) = $areaIndex\n" +
					"this.areaIndex (prev) = ${this.areaIndex}\n" +
					"requestDateTime (now) = ${requestDateTime.time}\n" +
					"error.value = ${error.value}"
		}

		this.areaIndex = areaIndex

		loading.value = true
		if (error.value != null) {
			error.value = null
		}

		// Cancelling stops a slower earlier request from overwriting the result for the new area.
		loadJob?.cancel()
		loadJob = launch {

			val result = withContext(Dispatchers.IO) {
				val title = buildTitle()
				// The locality name is preferred when present, so the current-location label is
				// used only when that name is null.
				dataSource.callSynchronouslyOnIo(
					requestDateTime = requestDateTime,
					areaIndex = areaIndex,
					title = title.second ?: title.first
				)
			}
			when (result) {
				is Result.Success -> weather.value = result.value
				is Result.Failure -> error.value = result.throwable
			}
			loading.value = false
		}
	}
}
