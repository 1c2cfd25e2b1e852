/*
 * Robolectric tests for the Today pager. Each test launches the app through TestEnvironment, waits
 * on the main looper until a page has data, then checks what its views show. The first test
 * compares the page with the JSON that ForecastApiStub serves for the same grid cell, which
 * standInToday fetches directly over HTTP. The other tests check the error texts for each kind of
 * failure, and the hourly refresh with its scheduler shutdown. The helpers page and pageView take
 * a page fragment from the pager's LocalityPagerAdapter once it has a view.
 */
package app.forecast.view

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.viewmodel.MainViewModel
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TodayFragmentTest {

	/**
	 * A getter, so each use reads the application Robolectric made for the current test rather
	 * than one kept from an earlier test.
	 */
	private val app get() = RuntimeEnvironment.getApplication()

	@Before
	fun setUp() = TestEnvironment.start()

	@Test
	fun todayPageShowsTheSelectedLocalityForecast() {
		// The list comes back with every locality, so the Brno entry gives the grid row and column
		// used below to fetch the matching JSON.
		val brno = TestEnvironment.selectLocalities(3).first { it.id == 3 } // Brno, after the current-location page
		val activity = TestEnvironment.launch()
		val pager = activity.findViewById<ViewPager>(R.id.pager)
		// A count of 2 is the current-location page plus the one selected locality; switching
		// pages before that would leave the pager without page 1.
		TestEnvironment.waitFor { pager.adapter?.count == 2 }
		pager.currentItem = 1 // the user swipes to Brno
		val page = pageView(activity, 1)
		// The page fills its views asynchronously, so the test waits for the temperature text
		// rather than for the activity.
		TestEnvironment.waitFor { page.findViewById<TextView>(R.id.tv_now_temperature).text.isNotEmpty() }

		assertEquals("Brno (okres Brno-město)", (activity as AppCompatActivity).supportActionBar!!.title)
		// The stand-in's hourly and summary items for Brno's cell, from a run surely published
		val answer = standInToday(brno.rowIndex!!, brno.colIndex!!)
		// Instant.toString gives the ISO-8601 UTC form ending in "Z", so the match below needs the
		// stub's "cas" values in exactly that form; first throws if the current hour is missing.
		val hour = Instant.now().truncatedTo(ChronoUnit.HOURS)
		val hourly = answer.getJSONArray("hodinovaPredpoved")
		val now = (0 until hourly.length()).map { hourly.getJSONObject(it) }.first { it.getString("cas") == hour.toString() }
		assertEquals(now.getInt("teplota").toString(), page.findViewById<TextView>(R.id.tv_now_temperature).text.toString())
		// Only membership is checked, so either summary item may appear in either slot.
		val summary = answer.getJSONArray("souhrnnaPredpoved").let { s -> (0 until s.length()).map { s.getJSONObject(it).getInt("teplota").toString() } }
		assertTrue(page.findViewById<TextView>(R.id.tv_first_temperature).text.toString() in summary)
		assertTrue(page.findViewById<TextView>(R.id.tv_second_temperature).text.toString() in summary)
		// Icon 1, its night variant from 21:00 to 9:00
		val localHour = hour.atZone(ZoneId.systemDefault()).hour
		// Hours 9 to 20 inclusive take the day icon: local hour 20 gives "ic_weather_1", and 21
		// gives "ic_weather_1_n".
		val icon = "ic_weather_1" + if (localHour in 9..20) "" else "_n"
		assertEquals(app.resources.getIdentifier(icon, "drawable", app.packageName),
			shadowOf(page.findViewById<ImageView>(R.id.iv_now_weather_image).drawable).createdFromResId)
		// 24 rows from the current hour
		val rows = page.findViewById<RecyclerView>(R.id.rv_hours_forecast)
		// The list holds exactly one day of hourly rows.
		assertEquals(24, rows.adapter!!.itemCount)
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the !!
		// fails the test if row 0 was never bound.
		val firstRow = rows.findViewHolderForAdapterPosition(0)!!.itemView
		// startsWith allows more text after the hour; hour 7 formats as "07:00".
		assertTrue(firstRow.findViewById<TextView>(R.id.tv_time).text.startsWith("%02d:00".format(localHour)))
		assertEquals("${now.getInt("teplota")}°", firstRow.findViewById<TextView>(R.id.tv_temperature).text.toString())
	}

	@Test
	fun errorTextsFollowTheFailure() {
		// No locality is selected here, so only page 0, the current-location page, exists.
		val activity = TestEnvironment.launch()
		val page = pageView(activity, 0)
		val message = page.findViewById<TextView>(R.id.error_message)
		// Both conditions must hold: the view is visible, and its text equals the resource string
		// with that id.
		fun shows(text: Int) = message.isShown && message.text == app.getString(text)

		// The current-location page before any fix has no grid cell
		TestEnvironment.waitFor { shows(R.string.no_location) }

		// A fix on Sněžka, where the stand-in has no forecast, while offline: no run can be read
		val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val connectivity = shadowOf(manager)
		// Kept so that the same network can be restored after the offline step.
		@Suppress("DEPRECATION") val network = manager.activeNetworkInfo
		connectivity.setActiveNetworkInfo(null)
		val mainViewModel = ViewModelProvider(activity as AppCompatActivity).get(MainViewModel::class.java)
		// The fix goes straight to the provider's listener, without any device location service,
		// and the page reloads for that point.
		mainViewModel.getLocationProvider().listener.onLocation(Location("gps").apply { latitude = 50.7360; longitude = 15.7400 })
		TestEnvironment.waitFor { shows(R.string.error_server) }

		// Online again, a click on the toolbar reloads the page: every run answers 404
		connectivity.setActiveNetworkInfo(network)
		activity.findViewById<Toolbar>(R.id.toolbar).performClick()
		// Once online, the failure comes from the server's 404 answers and shows error_aladin, not
		// the offline error_server.
		TestEnvironment.waitFor { shows(R.string.error_aladin) }
	}

	@Test
	fun shownPageReloadsOnTheHour() {
		TestEnvironment.selectLocalities(3)
		val activity = TestEnvironment.launch()
		val pager = activity.findViewById<ViewPager>(R.id.pager)
		TestEnvironment.waitFor { pager.adapter?.count == 2 }
		pager.currentItem = 1
		val page = page(activity, 1)
		// A non-null value means the first load finished, and the refresh task checked below has
		// been scheduled.
		TestEnvironment.waitFor { page.viewModel.weather.value != null }
		// The next refresh is planned for 5 s past the next full hour
		val due = Duration.between(Instant.now(), Instant.now().truncatedTo(ChronoUnit.HOURS).plusSeconds(3605)).seconds
		// A 2 s tolerance covers the time between scheduling and this check, and the whole seconds
		// getDelay reports.
		assertEquals(due.toFloat(), page.refreshTask!!.getDelay(TimeUnit.SECONDS).toFloat(), 2f)
		// When it runs an hour after the last load, the page loads anew and plans the next hour
		val loaded = page.viewModel.weather.value
		val planned = page.refreshTask
		// Moving both timestamps back one hour makes the last load look an hour old, so the
		// refresh that runs next reloads instead of skipping.
		page.lastRebindTime -= 3_600_000
		page.lastReloadTime -= 3_600_000
		// Runs the refresh at once, without waiting for the scheduled delay.
		AutoRefreshFragment.runRefresh(page)
		// Identity (!==) counts a reload as new even if it brings equal data.
		TestEnvironment.waitFor { page.viewModel.weather.value !== loaded }
		// The reload must plan a fresh task that has not yet run.
		assertTrue(page.refreshTask !== planned && !page.refreshTask!!.isDone)
		// A page that is gone stops its scheduler
		page.parentFragmentManager.beginTransaction().remove(page).commitNow()
		// commitNow runs the fragment's teardown synchronously, so the scheduler can be checked
		// right away.
		assertTrue(page.scheduler.isShutdown)
	}

	/** The Today page at [position] of the pager, once it has its view. */
	private fun page(activity: Activity, position: Int): TodayPageFragment {
		val pager = activity.findViewById<ViewPager>(R.id.pager)
		var page: TodayPageFragment? = null
		TestEnvironment.waitFor {
			// The lambda is retried until the adapter is set and has enough pages; instantiateItem
			// gives the adapter's fragment for that position.
			page = (pager.adapter as? TodayFragment.LocalityPagerAdapter)?.let { adapter ->
				if (adapter.count > position) adapter.instantiateItem(pager, position) as TodayPageFragment else null
			}
			// Returning true only once the fragment has a view means callers can use requireView
			// safely.
			page?.view != null
		}
		return page!!
	}

	private fun pageView(activity: Activity, position: Int) = page(activity, position).requireView()

	/** The stand-in's today answer for a cell, from the run 12 hours back (published long ago). */
	private fun standInToday(row: Int, col: Int): JSONObject {
		// The run is 12 hours back in UTC. Calendar.add handles a change of day, and the hour is
		// floored to 0, 6, 12 or 18: 15:20 UTC becomes 03:20, which gives run 00.
		val run = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, -12) }
		// Calendar.MONTH counts from zero, hence the + 1.
		val path = "data/pocasi/v1/aladin/%04d/%02d/%02d/%02d/%d/%d/dnes.json".format(run[Calendar.YEAR],
			run[Calendar.MONTH] + 1, run[Calendar.DAY_OF_MONTH], run[Calendar.HOUR_OF_DAY] / 6 * 6, row, col)
		return JSONObject(URL(TestEnvironment.apiUrl + path).readText())
	}
}
