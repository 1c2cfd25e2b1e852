/*
 * Keeps per-widget configuration state: the widget id, the chosen or saved locality, the theme
 * flag, and ActionLiveData streams for widget, loading and error events. Construction starts a
 * coroutine that fills savedLocality from the current-or-default locality. The job is kept in
 * initJob so other code can wait on it. Clearing stops location updates and shuts down the
 * single-thread executor.
 */
package app.viewmodel

import android.app.Application
import app.location.CurrentLocalityProvider
import app.location.WeatherTodaySource
import app.widget.ForecastWidgetItem
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mu.KLoggable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WidgetConfigurationViewModel(
	application: Application
) : BaseViewModel(application), KLoggable {

	@JvmField
	val widgetState = ActionLiveData<ForecastWidgetItem>()
	@JvmField
	val loadingState = ActionLiveData<Boolean>()
	@JvmField
	val errorMessage = ActionLiveData<String>()

	internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
	var appWidgetId = 0

	internal var initJob: Job? = null

	internal val weatherTodaySource = WeatherTodaySource()
	@JvmField
	var useCurrentLocality = false
	internal var savedLocality: LocalityItem? = null
	@JvmField
	var selectedLocality: LocalityItem? = null
	@JvmField
	var darkTheme = false

	internal val currentLocalityProvider = CurrentLocalityProvider(application, 500, 6)

	init {
		// savedLocality stays null until this job completes.
		initJob = launch(Dispatchers.Main) {
			savedLocality = currentLocalityProvider.getCurrentOrDefaultLocalityItem()
		}
	}

	/**
	 * The tracker and executor are released before super.onCleared so nothing keeps running once
	 * the view model is gone.
	 */
	override fun onCleared() {
		currentLocalityProvider.locationTracker.stopLocationUpdates()
		executor.shutdown()
		super.onCleared()
	}
}
