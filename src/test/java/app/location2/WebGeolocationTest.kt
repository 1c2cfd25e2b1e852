package app.location2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import app.forecast.view.MainTabsFragment
import app.location3.LocationProvider
import com.google.android.gms.location.LocationResult
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/**
 * Job 21: a web page asks for the position, through the WebView's prompt or the app's
 * `geolocation` bridge, on the radar map. Under Robolectric there are no Play services, so the
 * device has no fix until the test gives one through the LocationCallback the page's provider
 * registers for updates.
 */
@RunWith(RobolectricTestRunner::class)
class WebGeolocationTest {

	private val app = RuntimeEnvironment.getApplication()
	private lateinit var activity: DrawerActivity
	private lateinit var radar: BaseWebFragment
	private val webView: WebView get() = radar.getActiveWebView()!!

	@Before
	fun setUp() {
		TestEnvironment.start()
		activity = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
		activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_fall_radar, 0)
		ShadowLooper.idleMainLooper()
		val tabs = activity.supportFragmentManager.findFragmentById(R.id.drawerContainer) as MainTabsFragment
		radar = tabs.fragmentAdapter.currentFragment as BaseWebFragment
	}

	/** Answers the app's pending permission request as the system's dialog does; returns what was asked. */
	private fun answerPermissionRequest(grant: Boolean): List<String> {
		val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
			.first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
		val asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
		if (grant) shadowOf(app).grantPermissions(*asked)
		val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { result }))
		ShadowLooper.idleMainLooper()
		return asked.toList()
	}

	@Test
	fun pagePromptIsAnsweredAsThePermissionIs() {
		val answers = mutableListOf<String>()
		val prompt = GeolocationPermissions.Callback { origin, allow, retain -> answers.add("$origin $allow $retain") }
		val chrome = shadowOf(webView).webChromeClient

		chrome.onGeolocationPermissionsShowPrompt("https://maps.forecast.example", prompt)
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), answerPermissionRequest(false))
		chrome.onGeolocationPermissionsShowPrompt("https://maps.forecast.example", prompt)
		answerPermissionRequest(true)
		assertEquals(listOf("https://maps.forecast.example false false", "https://maps.forecast.example true true"), answers)
	}

	@Test
	fun bridgeAnswersThePageWithTheErrorCallbackOrThePosition() {
		val bridge = shadowOf(webView).getJavascriptInterface("geolocation") as BaseWebFragment.GeolocationBridge
		bridge.getCurrentPosition(null)
		assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), answerPermissionRequest(true))
		// No fix on this device
		TestEnvironment.waitFor { shadowOf(webView).lastEvaluatedJavascript != null }
		assertEquals("window.geolocationErrorCallback()", shadowOf(webView).lastEvaluatedJavascript)

		// A fix, on a device set to Czech (decimal comma): the page still gets JavaScript numbers
		val defaultLocale = Locale.getDefault()
		Locale.setDefault(Locale("cs", "CZ"))
		try {
			@Suppress("UNCHECKED_CAST")
			val pageProvider = (BaseWebFragment::class.java.getDeclaredField("locationHelper\$delegate")
				.apply { isAccessible = true }.get(radar) as Lazy<LocationProvider>).value
			val fix = Location("fused").apply { latitude = 49.1951; longitude = 16.608 }
			pageProvider.locationCallback.onLocationResult(LocationResult.create(listOf(fix)))
		} finally {
			Locale.setDefault(defaultLocale)
		}
		assertEquals("window.geolocationSuccessCallback({coords: {latitude:49.195100, longitude:16.608000}})",
			shadowOf(webView).lastEvaluatedJavascript)
	}
}
