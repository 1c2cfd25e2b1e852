/*
 * Loads two forecast sections for one locality and exposes each as data, error and loading
 * LiveData. The first-two-days section comes from FirstTwoForecastSource, run inside
 * withContext(Dispatchers.IO), and it needs a grid cell. The next-four-days section comes through
 * LocalityRepositoryHelper success and failure callbacks and has no grid cell argument.
 * setLocality stores the locality, loads the first section only when both grid indices exist, and
 * always asks for the second. Both loads round the request time down to the current 6-hour UTC
 * block, and the next-four load skips a repeat request within the same block.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.widget.Result
import app.data.locality.LocalityRepositoryHelper
import app.location.FirstTwoForecastSource
import app.geo.GridIndex
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwo
import cz.sysazo.chmu.basic.data.entity.ForecastNextFour
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KLoggable
import java.util.Calendar
import java.util.TimeZone

class ForecastWeekPageViewModel(application: Application) : BaseViewModel(application),
    KLoggable {

    val firstTwoData = MutableLiveData<ForecastFirstTwo>()

    @JvmField
    val nextFourData = MutableLiveData<ForecastNextFour>()

    /**
     * Cleared before each first-two load and set only when that load returns Result.Failure.
     */
    val errorFirstTwo = MutableLiveData<Throwable?>()

    @JvmField
    val errorNextFour = MutableLiveData<Throwable?>()

    val loadingFirstTwo = MutableLiveData<Boolean>()

    @JvmField
    val loadingNextFour = MutableLiveData<Boolean>()

    /**
     * The 6-hour block of the last next-four request, compared in loadDataNextFour to skip
     * duplicates.
     */
    var requestTimeNextFour: Calendar? = null

    private var locality: LocalityItem? = null

    @JvmField
    var areaIndex: GridIndex? = null

    private val forecastRepository = LocalityRepositoryHelper()
    private val forecastApi = FirstTwoForecastSource()

    /**
     * Receives the locality name and district as arguments in buildTitle.
     */
    private val localityNameFormat: String by lazy {
        application.getString(R.string.locality_name_with_district)
    }

    /**
     * Gives observers a defined false before any load starts.
     */
    init {
        loadingFirstTwo.value = false
        loadingNextFour.value = false
    }

    /**
     * For the current locality, the pair is the localized current-location label and the place
     * name. Otherwise it is the name, formatted with the district when one exists, and null. It is
     * an empty string when there is no locality or name.
     */
    private fun buildTitle(): Pair<String, String?> {
        val item = this.locality
        return if (item?.isCurrentLocality == true) {
            // Autodetekt
            getStringResource(R.string.current_location) to item.name
        } else {
            var txt = ""
            if (item?.name != null) {
                txt = item.name!!
                if (item.district != null) {
                    txt = String.format(localityNameFormat, txt, item.district)
                }
            }
            txt to null
        }
    }

    fun setLocality(item: LocalityItem?) {
        locality = item
        // Both grid indices are needed to build a GridIndex; without them only the next-four load
        // runs.
        if ((item?.rowIndex != null) && (item.colIndex != null)) {
            log {
                "${this::class.java.simpleName} init - call loadDataFirstTwo()" }
            loadDataFirstTwo(GridIndex(item.rowIndex!!, item.colIndex!!))
        }
        loadDataNextFour()
    }

    fun loadDataFirstTwo(areaIndex: GridIndex) {
        // Example: 14:37:52 UTC gives 14 / 6 * 6 = 12, so the request time is 12:00:00.000 of that
        // day.
        val requestDateTime: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        log { "requestDateTime before convert = ${requestDateTime.time}" }
        // round down to the start of the current 6-hour block
        requestDateTime[Calendar.HOUR_OF_DAY] =
            (requestDateTime[Calendar.HOUR_OF_DAY] / 6) * 6
        requestDateTime[Calendar.MINUTE] = 0
        requestDateTime[Calendar.SECOND] = 0
        requestDateTime[Calendar.MILLISECOND] = 0

        log {
            """${this::class.java.simpleName}.loadDataFirstTwo()
                |title = ${buildTitle()}
                |areaIndex (now) = $areaIndex
                |this.areaIndex (prev) = ${this.areaIndex}
                |requestDateTime (now) = ${requestDateTime.time}
                |errorFirstTwo.value = ${errorFirstTwo.value}""".trimMargin()
        }

        this.areaIndex = areaIndex
        loadingFirstTwo.value = true

        // The check avoids notifying observers when the value is already null.
        errorFirstTwo.value?.let {errorFirstTwo.value = null}

        launch {
            when (val result = withContext(Dispatchers.IO) {
                // The title sent is the place name for the current locality, and the plain title
                // otherwise.
                forecastApi.callSynchronouslyOnIo(
                    requestDateTime,
                    areaIndex,
                    buildTitle().second ?: buildTitle().first
                )
            }) {
                is Result.Success -> firstTwoData.value = result.value
                is Result.Failure -> errorFirstTwo.value = result.throwable
            }
            // Runs after either result branch, so loading ends on success and on failure.
            loadingFirstTwo.value = false
        }
    }

    fun loadDataNextFour() {
        val requestDateTime: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        log { "requestDateTime before convert = ${requestDateTime.time}" }
        // round down to the start of the current 6-hour block
        requestDateTime[Calendar.HOUR_OF_DAY] =
            (requestDateTime[Calendar.HOUR_OF_DAY] / 6) * 6
        requestDateTime[Calendar.MINUTE] = 0
        requestDateTime[Calendar.SECOND] = 0
        requestDateTime[Calendar.MILLISECOND] = 0

        log {
            """${this::class.java.simpleName}.loadDataNextFour()
                |title = ${buildTitle()}
                |areaIndex (now) = $areaIndex
                |this.areaIndex (prev) = $areaIndex
                |requestDateTime (now) = ${requestDateTime.time}
                |this.requestDateTimeNextFour (prev) = ${requestTimeNextFour?.time}
                |errorNextFour.value = ${errorNextFour.value}""".trimMargin()
        }

        // Example: calls at 13:05 and 17:50 UTC both round to 12:00, so the second call returns
        // here. After a failure the stored error is non-null, so the next call retries.
        if ((requestTimeNextFour == requestDateTime) && (errorNextFour.value == null)) {
            return
        }

        // Stored before the fetch completes, so a second call in the same block while this fetch
        // is pending also returns early.
        requestTimeNextFour = requestDateTime
        loadingNextFour.value = true

        errorNextFour.value?.let {errorNextFour.value = null}

        // Each callback sets its own LiveData and then clears the loading flag.
        forecastRepository.fetchNextFourDays({ forecast ->
            nextFourData.value = forecast
            loadingNextFour.value = false
        }, { throwable ->
            errorNextFour.value = throwable
            loadingNextFour.value = false
        })
    }
}
