/*
 * Tests the widget refresh work. Widgets are created and given saved ForecastWidgetItems, then a
 * broadcast to the widget provider schedules the unique work, and the test waits until the first
 * widget's city is redrawn and the work is back in the ENQUEUED state. One test checks that every
 * widget is fetched, saved and redrawn, including a current-location widget that falls back to the
 * default locality. The other checks that a failed fetch makes the run retry while leaving that
 * widget's stored item as it was.
 */
package cz.sysazo.chmu.basic.service

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.data.prefs.WidgetPrefs
import app.geo.GeoPoint
import app.geo.GridCalculator
import app.widget.ForecastWidgetItem
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import cz.sysazo.chmu.basic.widget.ForecastWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshWidgetWorkerTest {

	private val app = RuntimeEnvironment.getApplication()
	private val widgets = shadowOf(AppWidgetManager.getInstance(app))
	private val store = WidgetPrefs(app)

	/** Brno's cell and ORP code in the stand-in (weather icon 1, warning level 1). */
	private val brno = LocalityItem(3, null, "Brno", null, 77, 329, 6202)

	@Before
	fun setUp() = TestEnvironment.start()

	/** Widgets placed and configured with [items]; the refresh was last scheduled just now, so placing them schedules nothing. */
	private fun configured(vararg items: ForecastWidgetItem): List<Int> {
		// A recent last-run time keeps widget creation from scheduling the work, so the only run
		// is the one the broadcast starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_widget_work_run_time", System.currentTimeMillis()).commit()
		val ids = widgets.createWidgets(ForecastWidgetProvider::class.java, R.layout.widget_forecast, items.size).toList()
		// Items are saved under the ids in creation order, so the returned list lines up with
		// items.
		ids.forEachIndexed { i, id -> store.saveWidgetItem(id, items[i]) }
		return ids
	}

	/**
	 * Values of 99 can't be mistaken for fetched ones, so any field the refresh writes shows as
	 * changed.
	 */
	private fun stale(locality: LocalityItem) = ForecastWidgetItem(locality, 99, 99, 99, 0, false, false, -1)

	/** The restart action schedules the refresh at once; waits until its run has redrawn [widgetId] and ended. */
	private fun refresh(widgetId: Int): WorkInfo {
		// The explicit class delivers the restart action to the provider, which schedules the
		// refresh.
		app.sendBroadcast(Intent("cz.sysazo.chmu.action_restart_widget_scheduler").setClass(app, ForecastWidgetProvider::class.java))
		fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh_worker_tag").get().single()
		// The run counts as done only when the picked widget shows Brno and the unique work is
		// ENQUEUED again; the wait may take up to 20 seconds.
		TestEnvironment.waitFor(20_000) { shown(widgetId, R.id.tv_city) == "Brno" && work().state == WorkInfo.State.ENQUEUED }
		return work()
	}

	private fun shown(widgetId: Int, viewId: Int) =
		widgets.getViewFor(widgetId).findViewById<TextView>(viewId).text.toString()

	@Test
	fun refreshFetchesEveryWidgetSavesAndRedraws() {
		// the locality list the configuration downloads: the current place's ORP code comes from it
		TestEnvironment.downloadLocalities(20_000)
		// The coordinates are turned into the grid cell the Ostrava widget starts with.
		val ostrava = GridCalculator.INSTANCE.indexOf(GeoPoint(49.8353, 18.2925))!!
		val (picked, current) = configured(
			stale(brno), stale(LocalityItem(LocalityItem.CURRENT_LOCALITY_ID, null, "Ostrava", null, ostrava.row, ostrava.col)))

		val work = refresh(picked)

		// No retries were made, so the first attempt fetched every widget.
		assertEquals(0, work.runAttemptCount)
		val pickedItem = store.loadWidgetItem(picked)
		assertEquals(listOf("Brno", 1, 1), listOf(pickedItem.localityItem.name, pickedItem.weatherIcon, pickedItem.warning))
		assertEquals("${pickedItem.temperatureNow}°", shown(picked, R.id.tv_now_temperature))
		// no location permission: the current place becomes the default locality, in the centre cell (Číhošť: icon 2, warning 0)
		val centre = GridCalculator.INSTANCE.indexOf(GeoPoint.CENTER)!!
		val currentItem = store.loadWidgetItem(current)
		assertEquals(listOf(app.getString(R.string.default_location), centre.row, centre.col, 2, 0),
			currentItem.localityItem.let { listOf(it.name, it.rowIndex, it.colIndex, currentItem.weatherIcon, currentItem.warning) })
		assertEquals("${currentItem.temperatureNow}°", shown(current, R.id.tv_now_temperature))
	}

	@Test
	fun aFailedFetchMakesTheRunRetryAndKeepsThatWidget() {
		// a cell the forecast has no data for, and an ORP code without warnings
		val nowhere = stale(LocalityItem(99, null, "Nikde", null, 0, 0, 1))
		val (picked, failed) = configured(stale(brno), nowhere)

		val work = refresh(picked)

		// One retry counted means the run failed once because of the unfetchable widget.
		assertEquals(1, work.runAttemptCount)
		assertEquals(1, store.loadWidgetItem(picked).warning)
		assertEquals("${store.loadWidgetItem(picked).temperatureNow}°", shown(picked, R.id.tv_now_temperature))
		// The failed widget's stored item equals the saved stale item field for field.
		assertEquals(nowhere, store.loadWidgetItem(failed))
	}
}
