/*
 * Robolectric tests of the six-day tab: each launches the main activity through TestEnvironment,
 * clicks tab 1, waits for ForecastWeekFragment and its page fragments, then compares the shown
 * texts with JSON read back from TestEnvironment.apiUrl. Every asynchronous result is awaited with
 * TestEnvironment.waitFor before an assertion runs. The second test changes connectivity through
 * Robolectric's ConnectivityManager shadow, whose activeNetworkInfo is also what App.isOnline
 * checks.
 */
package app.forecast.view

import android.app.Activity
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.viewmodel.MainViewModel
import com.google.android.material.tabs.TabLayout
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ForecastWeekFragmentTest {

	private val app get() = RuntimeEnvironment.getApplication()

	@Before
	fun setUp() = TestEnvironment.start()

	@Test
	fun sixDayTabShowsTwoDaysOfTheCellAndFourOfTheBulletin() {
		val brno = TestEnvironment.selectLocalities(3).first { it.id == 3 }
		val activity = TestEnvironment.launch()
		openSixDayTab(activity)
		val pager = weekPager(activity)
		// Two pages are expected, with Brno the second, hence position 1 below.
		TestEnvironment.waitFor { pager.adapter?.count == 2 }
		pager.currentItem = 1 // the user swipes to Brno
		val page = pageView(pager, 1)
		// Every day block day_1 to day_6 holds the same child ids, so the block is found first and
		// then the text inside it.
		fun texts(day: Int, id: Int) = page.findViewById<View>(day).findViewById<TextView>(id).text.toString()
		// Both parts loaded: the shared progress bar is gone
		val progress = page.findViewById<View>(R.id.progress_bar)
		TestEnvironment.waitFor { texts(R.id.day_1, R.id.tv_temperature_day).isNotEmpty() && texts(R.id.day_6, R.id.tv_temperature_day).isNotEmpty() && !progress.isShown }

		assertEquals("Brno (okres Brno-město)", (activity as AppCompatActivity).supportActionBar!!.title)
		// The expected file is the one for Brno's grid row and column in the run that runPath
		// names.
		val firstTwo = standIn("data/pocasi/v1/aladin/%s/${brno.rowIndex}/${brno.colIndex}/prvni2dny.json".format(runPath()))
			.getJSONArray("denniPredpoved").getJSONObject(0)
		// day_1 and day_2 are both compared with entry 0 of denniPredpoved.
		for (day in listOf(R.id.day_1, R.id.day_2)) {
			assertEquals("${firstTwo.getInt("teplotaDen")}°", texts(day, R.id.tv_temperature_day))
			assertEquals("${firstTwo.getInt("teplotaNoc")}°", texts(day, R.id.tv_temperature_night))
		}
		val bulletin = standIn("data/pocasi/v1/bulletin/dalsi4dny.json").getJSONArray("denniPredpoved")
		// forEachIndexed pairs day_3 to day_6 with bulletin entries 0 to 3.
		listOf(R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6).forEachIndexed { i, day ->
			assertEquals("${bulletin.getJSONObject(i).getInt("teplota")}°", texts(day, R.id.tv_temperature_day))
		}
	}

	@Test
	fun eachPartShowsItsOwnError() {
		val activity = TestEnvironment.launch()
		openSixDayTab(activity)
		val page = pageView(weekPager(activity), 0)
		val firstTwo = page.findViewById<TextView>(R.id.error_message_first_two)
		val nextFour = page.findViewById<View>(R.id.day_3).findViewById<TextView>(R.id.tv_temperature_day)
		// Waiting for day_3 first makes sure the bulletin part has loaded before the failure is
		// triggered.
		TestEnvironment.waitFor { nextFour.isShown }

		// A fix on Lysá hora, where the stand-in has no forecast, while offline: the bulletin stays
		val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
		// Kept so the same network can be restored later; after the next line the shadow reports
		// none.
		@Suppress("DEPRECATION") val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
		connectivity.setActiveNetworkInfo(null)
		// The fix goes straight to the view model's location listener, with no location service
		// involved.
		ViewModelProvider(activity as AppCompatActivity).get(MainViewModel::class.java).getLocationProvider().listener
			.onLocation(Location("gps").apply { latitude = 49.5461; longitude = 18.4478 })
		TestEnvironment.waitFor { firstTwo.isShown && firstTwo.text == app.getString(R.string.error_server) }
		// The first-two-days error hides day_1 while day_3 stays shown, so one part failing does
		// not blank the other.
		assertFalse(page.findViewById<View>(R.id.day_1).isShown)
		assertEquals(true, nextFour.isShown)

		// Online again, the tab shown anew reloads what failed: every run answers 404
		connectivity.setActiveNetworkInfo(network)
		// Going to tab 0 and back to tab 1 shows the six-day tab anew.
		tabs(activity).getTabAt(0)!!.view.performClick()
		openSixDayTab(activity)
		TestEnvironment.waitFor { firstTwo.isShown && firstTwo.text == app.getString(R.string.error_aladin_forecast_first_two) }
		assertEquals(true, nextFour.isShown)
	}

	private fun tabs(activity: Activity) = activity.findViewById<TabLayout>(R.id.tab_layout)

	private fun openSixDayTab(activity: Activity) {
		tabs(activity).getTabAt(1)!!.view.performClick()
		TestEnvironment.waitFor { weekFragment(activity)?.view != null }
	}

	/**
	 * single() needs exactly one MainTabsFragment; firstOrNull yields null until the week fragment
	 * exists, which the wait in openSixDayTab relies on.
	 */
	private fun weekFragment(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
		.filterIsInstance<MainTabsFragment>().single().childFragmentManager.fragments.filterIsInstance<ForecastWeekFragment>().firstOrNull()

	private fun weekPager(activity: Activity) = weekFragment(activity)!!.requireView().findViewById<ViewPager>(R.id.pager)

	/** The six-day page at [position], once it has its view. */
	private fun pageView(pager: ViewPager, position: Int): View {
		var view: View? = null
		TestEnvironment.waitFor {
			val adapter = pager.adapter as ForecastWeekFragment.ViewPagerAdapter
			// view stays null until the adapter has that position and its page fragment has
			// created its view.
			view = if (adapter.count > position) (adapter.instantiateItem(pager, position) as ForecastWeekPageFragment).view else null
			view != null
		}
		return view!!
	}

	/** A run surely published: 12 hours back. */
	private fun runPath(): String {
		val run = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.HOUR_OF_DAY, -12) }
		// E.g. 12 hours back from 14:00 UTC is 02:00, and 2 / 6 * 6 = 0 gives hour 00; from 21:00,
		// 09:00 gives 06. MONTH is 0-based, hence the + 1.
		return "%04d/%02d/%02d/%02d".format(run[Calendar.YEAR], run[Calendar.MONTH] + 1, run[Calendar.DAY_OF_MONTH], run[Calendar.HOUR_OF_DAY] / 6 * 6)
	}

	private fun standIn(path: String) = JSONObject(URL(TestEnvironment.apiUrl + path).readText())
}
