/*
 * Tests that WeatherTodaySource picks a forecast run and steps back when a run fails. The source
 * writes the run it actually used back into the Calendar passed to it, and the assertions read
 * that Calendar after each call. call() runs a suspending request on Dispatchers.IO while
 * TestEnvironment.waitFor drives the main looper, and utc() gives the calendars, zeroed below the
 * minute so that run times compare exactly.
 */
package app.location

import android.content.Context
import android.net.ConnectivityManager
import app.geo.ErrorCodeException
import app.geo.GridIndex
import app.widget.Result
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.data.entity.WeatherToday
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WeatherRequestRepeaterTest {

	/**
	 * A cell the stub serves forecasts for.
	 */
	private val brno = GridIndex(77, 329)
	private val noData = GridIndex(0, 0) // in the grid, outside the country: the stand-in has nothing there

	@Before
	fun setUp() = TestEnvironment.start()

	@Test
	fun requestsTheNewestPublishedRun() {
		// A run counts as published 3 h 30 min after its time
		fun newestRun() = utc().apply {
			// 210 minutes is 3 h 30 min. Flooring the hour to a multiple of 6 then gives the run:
			// at 10:00 UTC this is 06:30, so run 06:00; at 09:20 it is 05:50, so run 00:00.
			add(Calendar.MINUTE, -210)
			set(Calendar.HOUR_OF_DAY, get(Calendar.HOUR_OF_DAY) / 6 * 6)
			set(Calendar.MINUTE, 0)
		}.timeInMillis
		// The newest run is taken before and after the request, so a run that becomes published
		// during the call still passes.
		val before = newestRun()
		val request = utc()
		// request starts at the current minute, and after the call it holds the run the source
		// chose.
		val result = call { WeatherTodaySource().callSynchronouslyOnIo(request, brno, "Brno") }
		val expected = listOf(before, newestRun())

		assertTrue(request.timeInMillis in expected)
		// The stand-in's items start at the requested run
		val weather = (result as Result.Success<WeatherToday>).value
		// The first hourly item carries the run's own time as a Date.
		assertEquals(request.timeInMillis, weather.hourForecast!!.first().time!!.time)
	}

	@Test
	fun notFoundAndOfflineStepBackOneRun() {
		// Two days ago, 12:00 UTC: long published, so only the first failure steps back (to 6:00)
		fun noonTwoDaysAgo() = utc().apply { add(Calendar.DAY_OF_MONTH, -2); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
		// 06:00 UTC two days ago, one run before noon.
		val six = noonTwoDaysAgo().apply { add(Calendar.HOUR_OF_DAY, -6) }.timeInMillis

		// No data: 404 at 12:00, then at 6:00, which is the error returned
		val missing = noonTwoDaysAgo()
		// The stub has no data for this cell in any run, so both noon and 06:00 answer 404.
		val notFound = call { WeatherTodaySource().callSynchronously(missing, noData, true, null) }
		assertEquals(404, ((notFound as Result.Failure).throwable as ErrorCodeException).code)
		// The calendar stays at 06:00, so the source stepped back once and stopped there.
		assertEquals(six, missing.timeInMillis)

		// Offline: 12:00 is not in the HTTP cache (504), 6:00 is, read online before
		call { WeatherTodaySource().callSynchronously(utc().apply { timeInMillis = six }, brno, false, null) }
		val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
		// With no active network, a read can only come from the cache.
		connectivity.setActiveNetworkInfo(null)
		val offline = noonTwoDaysAgo()
		val cached = call { WeatherTodaySource().callSynchronously(offline, brno, true, null) }
		assertEquals(six, offline.timeInMillis)
		// The success holds the cached 06:00 forecast, not noon's.
		assertEquals(six, (cached as Result.Success<WeatherToday>).value.hourForecast!!.first().time!!.time)
	}

	private fun utc() = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
		set(Calendar.SECOND, 0)
		set(Calendar.MILLISECOND, 0)
	}

	/** Runs [block] off the main thread, as the view models and the widget worker do, while the main looper runs. */
	@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
	private fun <T> call(block: suspend () -> T): T {
		// A failure inside block is kept in the Deferred, and getCompleted rethrows it in the test
		// thread.
		val running = GlobalScope.async(Dispatchers.IO) { block() }
		// The main looper keeps running while the request is under way, for any work the source
		// posts to it.
		TestEnvironment.waitFor { running.isCompleted }
		return running.getCompleted()
	}
}
