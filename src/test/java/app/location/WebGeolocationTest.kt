/*
 * Tests how the radar web page gets the device position. setUp opens the radar screen through the
 * drawer and takes its BaseWebFragment. Each test then drives the WebChromeClient prompt or the
 * "geolocation" JavaScript bridge, answers the permission request with
 * TestEnvironment.answerPermissionRequest, and reads the page's answer from the shadow WebView's
 * last evaluated JavaScript.
 */
package app.location

import android.Manifest
import android.location.Location
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import app.forecast.view.MainTabsFragment
import com.google.android.gms.location.LocationResult
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DrawerActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * A web page asks for the position, through the WebView's prompt or the app's
 * `geolocation` bridge, on the radar map. Under Robolectric there are no Play services, so the
 * device has no fix until the test gives one through the LocationCallback the page's provider
 * registers for updates.
 */
@RunWith(RobolectricTestRunner::class)
class WebGeolocationTest {

	private val app = RuntimeEnvironment.getApplication()
	private lateinit var activity: DrawerActivity
	private lateinit var radar: BaseWebFragment
	/**
	 * Re-read at each use; the !! fails the test if the fragment has no active WebView.
	 */
	private val webView: WebView get() = radar.getActiveWebView()!!

	@Before
	fun setUp() {
		TestEnvironment.start()
		// setup() takes the activity through create, start and resume before the drawer is used.
		activity = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
		TestEnvironment.selectDrawerItem(activity, R.id.nav_fall_radar)
		val tabs = activity.supportFragmentManager.findFragmentById(R.id.drawerContainer) as MainTabsFragment
		// After the drawer switch, the container holds MainTabsFragment, whose current tab is the
		// radar web fragment.
		radar = tabs.fragmentAdapter.currentFragment as BaseWebFragment
	}

	@Test
	fun pagePromptIsAnsweredAsThePermissionIs() {
		val answers = mutableListOf<String>()
		// Each answer is recorded as "origin allow retain", so the order and the values of the
		// answers can be compared.
		val prompt = GeolocationPermissions.Callback { origin, allow, retain -> answers.add("$origin $allow $retain") }
		val chrome = shadowOf(webView).webChromeClient

		chrome.onGeolocationPermissionsShowPrompt("https://maps.forecast.example", prompt)
		// The prompt asks only for fine location; refusing it yields the answer "false false".
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), TestEnvironment.answerPermissionRequest(activity, false))
		chrome.onGeolocationPermissionsShowPrompt("https://maps.forecast.example", prompt)
		TestEnvironment.answerPermissionRequest(activity, true)
		// The refused prompt answers false and false, and the granted one answers true and true.
		assertEquals(listOf("https://maps.forecast.example false false", "https://maps.forecast.example true true"), answers)

		// Later the page asks through the bridge: the answered prompt is left alone and the position is looked up
		(shadowOf(webView).getJavascriptInterface("geolocation") as BaseWebFragment.GeolocationBridge).getCurrentPosition(null)
		// The bridge answers asynchronously, so the test waits until some JavaScript has been
		// evaluated.
		TestEnvironment.waitFor { shadowOf(webView).lastEvaluatedJavascript != null }
		assertEquals("window.geolocationErrorCallback()", shadowOf(webView).lastEvaluatedJavascript)
		// Still two answers, so the bridge did not call the prompt's callback again.
		assertEquals(2, answers.size)
	}

	@Test
	fun bridgeAnswersThePageWithTheErrorCallbackOrThePosition() {
		val bridge = shadowOf(webView).getJavascriptInterface("geolocation") as BaseWebFragment.GeolocationBridge
		// The bridge asks for the permission itself when it is not yet granted.
		bridge.getCurrentPosition(null)
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), TestEnvironment.answerPermissionRequest(activity, true))
		// No fix on this device
		TestEnvironment.waitFor { shadowOf(webView).lastEvaluatedJavascript != null }
		assertEquals("window.geolocationErrorCallback()", shadowOf(webView).lastEvaluatedJavascript)

		// A fix, on a device set to Czech (decimal comma): the page still gets JavaScript numbers
		val defaultLocale = Locale.getDefault()
		// Under Czech defaults, String.format writes a decimal comma, so the assertion below holds
		// only if the position is formatted independently of the default locale.
		Locale.setDefault(Locale("cs", "CZ"))
		try {
			// Reads the backing field of the lazily delegated locationHelper property; renaming
			// that property breaks this lookup at run time.
			@Suppress("UNCHECKED_CAST")
			val pageProvider = (BaseWebFragment::class.java.getDeclaredField("locationHelper\$delegate")
				.apply { isAccessible = true }.get(radar) as Lazy<LocationProvider>).value
			val fix = Location("fused").apply { latitude = 49.1951; longitude = 16.608 }
			pageProvider.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
		} finally {
			// Restored in finally, so later tests get the default locale even if the callback
			// throws.
			Locale.setDefault(defaultLocale)
		}
		// Checked without waiting, so the success callback must be evaluated during
		// onLocationResult. Six decimal places apply: 16.608 is written as 16.608000.
		assertEquals("window.geolocationSuccessCallback({coords: {latitude:49.195100, longitude:16.608000}})",
			shadowOf(webView).lastEvaluatedJavascript)
	}
}
