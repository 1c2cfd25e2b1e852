package app.viewmodel

import android.app.Application
import app.location.CurrentLocalityProvider
import app.location.WeatherTodaySource
import app.widget.ForecastWidgetItem
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import k.a
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class WidgetConfigurationViewModel(
	application: Application
) : BaseViewModel(application), a {

	val widgetState = ActionLiveData<ForecastWidgetItem>()
	val loadingState = ActionLiveData<Boolean>()
	val localityName = ActionLiveData<String>()

	private val executor: Executor = Executors.newSingleThreadExecutor()
	private var appWidgetId = 0

	private var initJob: Job? = null

	private val localityLoader = WeatherTodaySource()
	private var saving = false
	private var savedLocality: LocalityItem? = null
	private var selectedLocality: LocalityItem? = null
	private var configured = false

	private val localityDao = CurrentLocalityProvider(application, 500, 6)

	init {
		// savedLocality stays null until this job completes, so reads made before then see no
		// saved locality.
		initJob = launch(Dispatchers.Main) {
			savedLocality = localityDao.getCurrentLocality()
		}
	}

	override fun onCleared() {
		// This stops location tracking when the view model is cleared, so it does not keep
		// running.
		localityDao.locationTracker.stop()
		super.onCleared()
	}
}
