/*
 * Keeps the user's selected localities, the selected index and the toolbar title for the main
 * screen. On construction it starts two coroutines. initJob loads the saved selection on IO, and
 * watchJob runs InitialLocationsCoroutine on Default. Index changes go out through
 * selectedIndexData as a value followed at once by null, so the value acts as a one-shot event.
 * Titles reach titleData only while showTitle is true. The repository shares a single-thread
 * executor that is shut down in onCleared.
 */
package app.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import app.data.locality.LocalityRepository
import app.location.LocationProvider
import app.geo.GridCalculator
import app.geo.GeoPoint
import app.geo.GridIndex
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KLoggable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainViewModel(application: Application) : BaseViewModel(application),
    KLoggable {

    /**
     * Built on first access through getLocationProvider, with a listener that holds this view
     * model.
     */
    val locationProviderLazy = lazy { LocationProvider(getApplication<Application>(), LocationUpdateListener(this)) }

    internal var areaIndex: GridIndex? = null

    @JvmField
    val loadingState = ActionLiveData<Boolean>()

    val titleData = ActionLiveData<Pair<String, String?>>()

    /**
     * Set to true by a click on the toolbar; the shown page reloads its data.
     */
    val refreshRequested = ActionLiveData<Boolean>()

    var pendingTitle: String? = null

    val localitiesData = MutableLiveData<List<LocalityItem>>()

    /**
     * Replaced with the awaited initJob result in setDefaultLocality; getSelectedLocality indexes
     * into it with selectedIndex.
     */
    @JvmField
    var localities: List<LocalityItem>? = null

    @JvmField
    val selectedLocalityData = MutableLiveData<LocalityItem?>()

    val selectedIndexData = MutableLiveData<Int?>()

    @JvmField
    var selectedIndex = 0

    /**
     * With one thread, repository tasks on this executor run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val localityRepository = LocalityRepository(application.applicationContext, executor)

    @JvmField
    var showTitle: Boolean = false

    /**
     * setDefaultLocality awaits this before replacing localities.
     */
    internal var initJob: Deferred<List<LocalityItem>?>

    internal var watchJob: Deferred<Any>

    init {
        initJob = async(Dispatchers.IO) {
            localityRepository.loadSelected()
        }

        watchJob = async(Dispatchers.Default) {
            InitialLocationsCoroutine(this@MainViewModel).run()
        }
    }

    fun getLocationProvider(): LocationProvider = locationProviderLazy.value

    fun getSelectedLocality(): LocalityItem? {
        // Returns null when the list is null or too short. Example: with 3 items, index 3 gives
        // null.
        return if ((localities?.size ?: 0) > selectedIndex) {
            localities?.get(selectedIndex)
        } else {
            null
        }
    }

    /**
     * Follows the same title rules as the forecast page: the current locality gets the localized
     * label plus its name, and other localities get name and district.
     */
    fun getTitle(): Pair<String, String?> {
        val item = getSelectedLocality()
        return if (item?.isCurrentLocality == true) {
            // Autodetekt
            getStringResource(R.string.current_location) to item.name
        } else {
            var txt = ""
            if (item?.name != null) {
                txt = item.name!!
                if (item.district != null) {
                    txt = String.format(getStringResource(R.string.locality_name_with_district), txt, item.district)
                }
            }
            txt to null
        }
    }

    /**
     * Turning showTitle off stops refreshTitle from overwriting this explicit title.
     */
    fun setTitle(title: String) {
        showTitle = false
        titleData.value = title to null
    }

    /**
     * Returns 0 for a null or empty list; Math.addExact throws ArithmeticException on int
     * overflow.
     */
    fun countLocalitiesWithCsuCode(csuCode: Int): Int {
        var result = 0
        if ((localities != null) && localities?.isNotEmpty() == true) {
            localities?.forEach {
                if (it.csuCode == csuCode) {
                    result = Math.addExact(result, 1)
                }
            }
        }
        return result
    }

    /**
     * The title is refreshed before the index is published. The trailing null runs even when no
     * current-location entry exists.
     */
    fun selectInsideLocality() {
        val index = localities?.indexOfFirst { it.isCurrentLocality } ?: -1
        if (index != -1) {
            selectedIndex = index
            refreshTitle()
            selectedIndexData.value = index
        }
        selectedIndexData.value = null
    }

    fun isSelectedInside(): Boolean {
        return getSelectedLocality()?.isCurrentLocality == true
    }

    fun saveSelectedLocalities() {
        // Ids are saved in list order, and a null id throws at the `!!`.
        localities?.map { it.id!! }?.let {
            localityRepository.saveSelectionIds(it)
        }
    }

    /**
     * Resolves the grid cell of GeoPoint.CENTER with the default-location label, and the `!!`
     * throws if that point has no cell. The toast says no location when inside is true and outside
     * the country otherwise.
     */
    fun setDefaultLocality(inside: Boolean, withToast: Boolean) {
        launch {
            localities = initJob.await()
            resolveLocality(
                this@MainViewModel,
                GridCalculator.INSTANCE.indexOf(GeoPoint.CENTER)!!,
                getStringResource(R.string.default_location)
            )
            if (withToast) {
                Toast.makeText(
                    getApplication<Application>().applicationContext,
                    if (inside) R.string.no_location else R.string.location_outside_cr,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Publishes the index LocalityFragment has just written to [selectedIndex].
     */
    fun onSelectedIndexChanged() {
        // The index is published and then reset to null, so observers see each change once.
        refreshTitle()
        selectedIndexData.value = selectedIndex
        selectedIndexData.value = null
    }

    /**
     * Gives the current-location entry the grid cell and place name, then publishes the list.
     */
    suspend fun resolveLocality(areaIndex: GridIndex?, name: String?) {
        resolveLocality(this, areaIndex, name)
    }

    override fun onCleared() {
        // shutdown rejects new tasks, but tasks already submitted still run.
        executor.shutdown()
        super.onCleared()
    }

    fun refreshTitle() {
        // While showTitle is false, a title set through setTitle stays in place.
        if (showTitle) {
            titleData.value = getTitle()
        }
    }

    companion object {
        /**
         * The caller suspends until LocalityMatchCoroutine finishes on the main dispatcher.
         */
        suspend fun resolveLocality(viewModel: MainViewModel, areaIndex: GridIndex?, name: String?) {
            // The current-location entry is matched and published on the main thread.
            withContext(Dispatchers.Main) {
                LocalityMatchCoroutine(
                    viewModel,
                    areaIndex,
                    name).run()
            }
        }
    }
}
