/*
 * Robolectric tests that drive the drawer, detail, info and news activities and check which URL
 * each screen's WebView last loaded, which JavaScript bridge calls start detail screens, and which
 * page is shown after a load error. Each test starts the shared TestEnvironment, builds activities
 * through Robolectric controllers and takes started intents off the application shadow's queue,
 * skipping unrelated ones such as the news screen. infoPage ties these steps together: it clicks
 * the info menu item, opens the InfoActivity that was started and checks that the loaded asset
 * exists before returning its file name. Reading an intent removes it from the queue, so the order
 * of nextStarted calls matters.
 */
package cz.sysazo.chmu.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.forecast.view.BioMapFragment
import app.forecast.view.MainTabsFragment
import app.forecast.view.MeteogramFragment
import app.forecast.view.WarningsDetailFragment
import app.forecast.view.WarningsFragment
import app.location.BaseWebFragment
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DetailActivity
import cz.sysazo.chmu.basic.activity.DrawerActivity
import cz.sysazo.chmu.basic.activity.NewsActivity
import java.lang.reflect.Proxy
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor

/** The web screens load their pages and answer their bridges, info pages and news. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

	/**
	 * A getter, so nothing about the application is captured when the test instance is built.
	 */
	private val app get() = RuntimeEnvironment.getApplication()
	/**
	 * Set only by startDrawer, so a test that touches drawer, tabs() or shown() must call
	 * startDrawer first, or lateinit throws.
	 */
	private lateinit var controller: ActivityController<DrawerActivity>
	/**
	 * Follows the controller, so after a second startDrawer it refers to the new activity.
	 */
	private val drawer get() = controller.get()

	@Before
	fun setUp() = TestEnvironment.start()

	private fun startDrawer() {
		// setup() takes the activity through create, start and resume before the environment
		// settles.
		controller = Robolectric.buildActivity(DrawerActivity::class.java).setup()
		TestEnvironment.settle()
	}

	private fun select(item: Int) = TestEnvironment.selectDrawerItem(drawer, item)

	/**
	 * Throws ClassCastException unless the main tabs occupy the drawer container, so call it only
	 * while a tab item is selected.
	 */
	private fun tabs() = drawer.supportFragmentManager.findFragmentById(R.id.drawerContainer) as MainTabsFragment
	/**
	 * Valid only while a web screen is in the container; the tab host and web screens are told
	 * apart by this cast.
	 */
	private fun shown() = drawer.supportFragmentManager.findFragmentById(R.id.drawerContainer) as BaseWebFragment
	/**
	 * lastLoadedUrl stays null until the WebView loads something, which lets the precipitation
	 * test prove lazy loading.
	 */
	private fun url(web: WebView?) = shadowOf(web).lastLoadedUrl
	/**
	 * single() throws unless the activity holds exactly one fragment.
	 */
	private fun webOf(activity: AppCompatActivity) = (activity.supportFragmentManager.fragments.single() as BaseWebFragment).getActiveWebView()

	/** The next activity the app started of [type], skipping others. */
	private fun nextStarted(type: Class<*>): Intent =
			generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == type.name }

	private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()
	private fun openDetail() = open(DetailActivity::class.java, nextStarted(DetailActivity::class.java))

	/** Clicks "info" in [activity]'s menu; the page the info screen then loads. */
	private fun infoPage(activity: Activity): String {
		shadowOf(activity).clickMenuItem(R.id.menu_info)
		val info = open(InfoActivity::class.java, nextStarted(InfoActivity::class.java))
		val page = url(webOf(info))
		// Opening and closing the asset throws if the page isn't packaged, so a missing info file
		// fails the test rather than passing on the URL alone.
		app.assets.open(page.removePrefix("file:///android_asset/")).close()
		// Only the file name is compared, e.g. ".../16.html" becomes "16.html".
		return page.substringAfterLast('/')
	}

	@Test
	fun precipitationTabsLoadOnceShownAndTheWarningsMapTakesOrpIdsAndOpensDetails() {
		startDrawer()
		val pages = tabs().fragmentAdapter.fragments
		fun page(tab: Int) = url((pages.get(tab) as BaseWebFragment).getActiveWebView())
		// Tabs 2 and 3 have loaded nothing before they are selected.
		assertNull(page(2))
		assertNull(page(3))
		select(R.id.nav_fall_radar)
		assertTrue(page(2).endsWith("/static/html/srazky/radar/mapa-v5.html"))
		select(R.id.nav_fall_forecast)
		assertTrue(page(3).endsWith("/static/html/aladin/mapa-v5.html#typ=srazky"))

		// A warning for two ORPs arriving while the app runs: the map shows both, no detail opens
		controller.newIntent(Intent(app, DrawerActivity::class.java).putExtra("orp_id", "[6202,1000]"))
		TestEnvironment.settle()
		val warnings = pages.get(4) as WarningsFragment
		assertTrue(page(4).endsWith("/static/html/vystrahy/mapa-v5.html#orps=6202,1000&refresh=1"))
		// Draining the queue here also consumes earlier starts, so the detail check below sees
		// only what the bridge call starts.
		assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == DetailActivity::class.java.name })

		(shadowOf(warnings.getActiveWebView()).getJavascriptInterface("NativniAplikace") as WarningsFragment.JsBridge).zobrazitVystrahyDetail(8119)
		// Calling the bridge method as the page would starts DetailActivity, carrying the fragment
		// class name and the ORP id passed to zobrazitVystrahyDetail.
		val detail = nextStarted(DetailActivity::class.java)
		assertEquals(WarningsDetailFragment::class.java.name, detail.getStringExtra("DetailActivity.fragmentClassName"))
		// The default of 0 makes a missing extra fail instead of matching.
		assertEquals(8119, detail.getIntExtra("orp_id", 0))
	}

	@Test
	fun warningDetailLoadsItsOrpAndReloadsForTheSearchedLocality() {
		// The locality list must be downloaded first, or the search below has nothing to suggest.
		TestEnvironment.downloadLocalities()
		val extras = Bundle().apply { putInt("orp_id", 1000) }
		// createIntent packs the fragment class name and the extras bundle that the detail screen
		// turns into "#orp=1000".
		val detail = open(DetailActivity::class.java, DetailActivity.createIntent(app, WarningsDetailFragment::class.java.name, extras))
		val web = detail.findViewById<WebView>(R.id.webview)
		assertTrue(url(web).endsWith("/static/html/vystrahy/detail-v3.html#orp=1000"))

		detail.findViewById<EditText>(R.id.search_edit).setText("brno")
		val suggestions = detail.findViewById<RecyclerView>(R.id.suggest_list)
		TestEnvironment.waitFor { suggestions.childCount > 0 }
		// Picking the first suggestion reloads the same WebView with that locality's ORP instead
		// of opening a new screen.
		suggestions.getChildAt(0).performClick()
		assertTrue(url(web).endsWith("/static/html/vystrahy/detail-v3.html#orp=6202"))
		assertEquals("16.html", infoPage(detail))
	}

	@Test
	fun textForecastBioMapTicksAndAboutLoadTheirPages() {
		startDrawer()
		select(R.id.nav_forecast_text)
		val spinner = drawer.findViewById<Spinner>(R.id.day_select)
		val labels = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
		assertEquals(8, labels.size)
		// dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the array;
		// if today is Friday, the day in two days is Sunday, value 7, index 6.
		val inTwoDays = app.resources.getStringArray(R.array.forecast_text_days)[LocalDate.now().plusDays(2).dayOfWeek.value - 1]
		assertEquals(listOf("Předpověď na dnes", "Předpověď na $inTwoDays", app.getString(R.string.forecast_text_long_term)),
				listOf(labels[0], labels[3], labels[7]))
		// Spinner position p loads "typ=p+1", so positions 0 to 7 map to typ 1 to 8.
		for (position in 0 until 8) {
			spinner.setSelection(position)
			TestEnvironment.settle()
			assertTrue(url(shown().getActiveWebView()).endsWith("/static/html/predpoved-textova-v2.html#typ=${position + 1}"))
		}

		select(R.id.nav_bio)
		val bio = shown().getActiveWebView()
		assertTrue(url(bio).endsWith("/static/html/bio/mapa-v1.html"))
		(shadowOf(bio).getJavascriptInterface("NativniAplikace") as BioMapFragment.NativeAppBridge).zobrazitBioDetail(3, 1)
		// The bridge call zobrazitBioDetail(3, 1) starts a detail screen whose page URL carries
		// the same two values as oblast and den.
		val bioDetail = openDetail()
		assertTrue(url(webOf(bioDetail)).endsWith("/static/html/bio/detail-v1.html#oblast=3&den=1"))
		assertEquals("42.html", infoPage(bioDetail))

		select(R.id.nav_tick)
		// Leaving the bio screen destroys its WebView.
		assertTrue(shadowOf(bio).wasDestroyCalled())
		assertTrue(url(shown().getActiveWebView()).endsWith("/static/html/klistata-v2.html"))
		select(R.id.nav_about)
		// The about page is an exact local asset URL, fragment included.
		assertEquals("file:///android_asset/html/about.html#1.10", url(shown().getActiveWebView()))
		app.assets.open("html/about.html").close()
	}

	@Test
	fun meteogramShowsTheTodayCellTitledWithTheLocalityAndClosesBackInPortrait() {
		TestEnvironment.downloadLocalities()
		// The stored selection makes the drawer's pager offer two pages: the current location and
		// the stored locality.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locality_selected", "[-97,3]").commit()
		val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		// An accelerometer is added before the drawer starts, so a sensor of that type exists when
		// the screens look one up.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
		startDrawer()
		// the user swipes from the current location to Brno
		TestEnvironment.waitFor { drawer.findViewById<ViewPager>(R.id.pager).adapter?.count == 2 }
		// Moving the pager to the second page is what makes the action bar show Brno, and the
		// meteogram takes its locality from there.
		drawer.findViewById<ViewPager>(R.id.pager).currentItem = 1
		TestEnvironment.waitFor { drawer.supportActionBar!!.title == "Brno (okres Brno-město)" }

		select(R.id.nav_meteogram)
		val activity = openDetail()
		val meteogram = activity.supportFragmentManager.fragments.single() as MeteogramFragment
		// Brno's grid cell (row 77, column 329 of the stand-in's list) as the Today page stored it
		assertTrue(url(meteogram.getActiveWebView()).endsWith("/static/html/meteogram-v2.html#x=77&y=329"))
		// The detail title prefixes the locality title shown on the drawer.
		assertEquals("Meteogram: Brno (okres Brno-město)", activity.supportActionBar!!.title)
		assertEquals("10.html", infoPage(activity))

		// A portrait reading alone doesn't close the screen; only a turn to 90 followed by a
		// return to 0 finishes the activity.
		meteogram.orientationListener.onOrientationChanged(0)
		assertFalse(activity.isFinishing)
		meteogram.orientationListener.onOrientationChanged(90)
		meteogram.orientationListener.onOrientationChanged(0)
		assertTrue(activity.isFinishing)
	}

	@Test
	fun infoMenuOpensEachScreensPageNewsShowsOnceAndLoadErrorsShowTheErrorPage() {
		startDrawer()
		// The first drawer start launches the news screen; its confirm button finishes it.
		val news = open(NewsActivity::class.java, nextStarted(NewsActivity::class.java))
		news.findViewById<View>(R.id.confirm_btn).performClick()
		assertTrue(news.isFinishing)
		// A fresh drawer activity starts no news screen again, so the screen is shown only once.
		startDrawer()
		assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == NewsActivity::class.java.name })

		val expected = listOf(R.id.nav_today to "9.html", R.id.nav_forecast_six_days to "13.html", R.id.nav_fall_radar to "11.html",
				R.id.nav_fall_forecast to "12.html", R.id.nav_warnings to "15.html", R.id.nav_forecast_text to "14.html",
				R.id.nav_bio to "41.html", R.id.nav_tick to "17.html", R.id.nav_location to "18.html")
		// Comparing whole lists reports every mismatched item at once; each item is selected
		// before its info page is read.
		assertEquals(expected, expected.map { (item, _) -> select(item); item to infoPage(drawer) })

		select(R.id.nav_tick)
		val web = shown().getActiveWebView()!!
		val ticks = url(web)
		// A dynamic Proxy implements the WebResourceRequest interface, answering only
		// isForMainFrame and getUrl and returning null for every other method.
		fun fail(mainFrame: Boolean) = shadowOf(web).webViewClient.onReceivedError(web, Proxy.newProxyInstance(javaClass.classLoader,
				arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
			when (method.name) { "isForMainFrame" -> mainFrame; "getUrl" -> Uri.parse(ticks); else -> null }
		} as WebResourceRequest, object : WebResourceError() {
			override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
			override fun getDescription() = "offline"
		})
		// An error in a subresource leaves the page as it was.
		fail(mainFrame = false)
		assertEquals(ticks, url(web))
		// A main-frame error swaps in the local error page.
		fail(mainFrame = true)
		assertEquals("file:///android_asset/html/error.html", url(web))
		app.assets.open("html/error.html").close()
	}
}
