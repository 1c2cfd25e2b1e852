/*
 * Tests how the current-location entry follows permissions and fixes, both in DrawerActivity and
 * in the widget's CurrentLocalityProvider. startDrawer and confirmNotice step through the startup
 * notices, and TestEnvironment.answerPermissionRequest stands in for the system's permission
 * dialogs. deviceReports then sends a fix through the provider's LocationCallback, with the
 * geocoder's answer set beforehand. The checks read the action bar subtitle, the toasts, the grid
 * cell of the single current-location entry, and the preferences the Today page reads.
 */
package app.viewmodel

import android.Manifest
import android.content.DialogInterface
import android.location.Address
import android.location.Location
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.location.CurrentLocalityProvider
import com.google.android.gms.location.LocationResult
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DrawerActivity
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * Current location under Robolectric. There are no Play services here: the fused client's getLastLocation task
 * fails (ApiException 17, API not available), which the app takes as "no fix". A fix is given the
 * way the device gives one, through the LocationCallback the app's LocationProvider registers for
 * updates; place names come from ShadowGeocoder.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {

	private val app = RuntimeEnvironment.getApplication()
	private lateinit var drawer: ActivityController<DrawerActivity>
	/**
	 * Getters, so they follow the drawer built in each test; ViewModelProvider returns the
	 * activity's one MainViewModel on every call.
	 */
	private val activity get() = drawer.get()
	private val viewModel get() = ViewModelProvider(activity).get(MainViewModel::class.java)

	@Before
	fun setUp() = TestEnvironment.start()

	private fun startDrawer() {
		// setup() runs the activity through resume, and idling the main looper lets the startup
		// notices and posted work appear.
		drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup()
		ShadowLooper.idleMainLooper()
	}

	/** Checks the latest dialog is the notice with [message] and presses its OK. */
	private fun confirmNotice(message: Int) {
		// The cast fails the test if the latest dialog is not an AlertDialog.
		val dialog = ShadowDialog.getLatestDialog() as AlertDialog
		assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		// Runs whatever the button posts, such as the next permission request.
		ShadowLooper.idleMainLooper()
	}

	/** The device reports a fix at [latitude], [longitude] whose address has the sub-locality [place]. */
	private fun deviceReports(callbackOwner: app.location.LocationProvider, latitude: Double, longitude: Double, place: String) {
		// ShadowGeocoder returns this list for any lookup, and the sub-locality becomes the place
		// name shown.
		shadowOf(callbackOwner.geocoder).setFromLocation(listOf(Address(Locale("cs", "CZ")).apply { locality = "Brno"; subLocality = place }))
		val fix = Location("fused").apply { this.latitude = latitude; this.longitude = longitude }
		callbackOwner.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
	}

	private fun subtitle() = activity.supportActionBar!!.subtitle?.toString()

	/**
	 * single throws unless there is exactly one current-location entry.
	 */
	private fun currentEntryCell() = viewModel.localities!!.single { it.isCurrentLocality }.let { it.rowIndex to it.colIndex }

	/**
	 * For example, the string now_locality followed by " Veveří".
	 */
	private fun nowAt(name: String) = app.getString(R.string.now_locality) + " " + name

	private val defaultName get() = app.getString(R.string.default_location)

	/** The grid cell of GeoPoint.CENTER, where the default locality lies. */
	private val defaultCell = 138 to 239

	@Test
	fun grantedPermissionsStartTheProviderWhoseFixBecomesTheCurrentLocation() {
		// The order is the app's notice, the foreground request, the background notice, then the
		// background request.
		startDrawer()
		confirmNotice(R.string.background_locality_info_app)
		// Fine and coarse location are asked together, in that order.
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), TestEnvironment.answerPermissionRequest(activity, true))
		confirmNotice(R.string.background_locality_permission_info)
		assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), TestEnvironment.answerPermissionRequest(activity, true))

		// No fix: the default locality and the no_location toast
		TestEnvironment.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_location) && subtitle() == nowAt(defaultName) }
		// The title stays current_location, and the fix's name goes into the subtitle.
		assertEquals(app.getString(R.string.current_location), activity.supportActionBar!!.title)
		assertEquals(defaultCell, currentEntryCell())

		// A fix in Brno: its grid cell and place name; the Today page takes both for the meteogram
		deviceReports(viewModel.getLocationProvider(), 49.1951, 16.6080, "Veveří")
		TestEnvironment.waitFor { subtitle() == nowAt("Veveří") }
		// Brno's coordinates fall in grid cell 77, 329.
		assertEquals(77 to 329, currentEntryCell())
		val prefs = PreferenceManager.getDefaultSharedPreferences(app)
		// The cell is stored as "row x col" with no spaces ("77x329"), and written asynchronously,
		// hence the wait.
		TestEnvironment.waitFor { prefs.getString("locality_today_active_area_index", null) == "77x329" }
		assertEquals("Veveří", prefs.getString("locality_today_active_title", null))
	}

	@Test
	fun fixOutsideTheGridKeepsTheDefaultLocalityWithItsToast() {
		// All three permissions are granted beforehand, so no request follows the notice.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION)
		startDrawer()
		confirmNotice(R.string.background_locality_info_app)
		TestEnvironment.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_location) }

		// Vienna lies south of the grid
		deviceReports(viewModel.getLocationProvider(), 48.2082, 16.3738, "Innere Stadt")
		// A fix outside the grid only adds the location_outside_cr toast.
		TestEnvironment.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.location_outside_cr) }
		assertEquals(nowAt(defaultName), subtitle())
		// The entry keeps the default locality's cell.
		assertEquals(defaultCell, currentEntryCell())
	}

	@Test
	fun deniedPermissionGivesTheDefaultLocalityWithoutAsking() {
		startDrawer()
		confirmNotice(R.string.background_locality_info_app)
		// Refusing the foreground request ends the permission flow.
		TestEnvironment.answerPermissionRequest(activity, false)

		TestEnvironment.waitFor { subtitle() == nowAt(defaultName) }
		assertEquals(defaultCell, currentEntryCell())
		// Unlike the case where permission is granted but there is no fix, a refusal shows no
		// toast.
		assertEquals(0, ShadowToast.shownToastCount())
		// No background request followed the refusal, nor a new request when the screen comes back
		drawer.pause().resume()
		// Drains every intent started for a result; generateSequence stops at the first null.
		assertEquals(false, generateSequence { shadowOf(activity).nextStartedActivityForResult }
			.any { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
	}

	@Test
	fun widgetGetsTheDefaultLocalityWithoutPermissionAndTheFixWithIt() {
		val provider = CurrentLocalityProvider(app, 100, 50)
		var withoutPermission: LocalityItem? = null
		// Launched on Main while waitFor drives the main looper, so the suspending call can
		// finish.
		CoroutineScope(Dispatchers.Main).launch { withoutPermission = provider.getCurrentOrDefaultLocalityItem() }
		TestEnvironment.waitFor { withoutPermission != null }
		assertEquals(defaultName, withoutPermission!!.name)
		assertEquals(defaultCell, withoutPermission!!.rowIndex to withoutPermission!!.colIndex)

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
		var withPermission: LocalityItem? = null
		CoroutineScope(Dispatchers.Main).launch { withPermission = provider.getCurrentOrDefaultLocalityItem() }
		// The device goes on reporting its fix while the provider waits for one
		TestEnvironment.waitFor { deviceReports(provider.locationTracker, 49.1951, 16.6080, "Veveří"); withPermission != null }
		assertEquals("Veveří", withPermission!!.name)
		assertEquals(77 to 329, withPermission!!.rowIndex to withPermission!!.colIndex)
		// Only the fix result is flagged as the current locality.
		assertEquals(true, withPermission!!.isCurrentLocality)
	}
}
