/*
 * Robolectric tests of the forecast widget provider, with native graphics so that drawables render
 * to bitmaps whose pixels can be compared. Widgets are created on the shadow AppWidgetManager and
 * their items are saved through WidgetPrefs. The provider is driven by intents sent straight to
 * its class, after which the main looper is idled. The refresh is watched as the unique work
 * "refresh_worker_tag", whose scheduling depends on the "last_widget_work_run_time" preference.
 * Clicks are checked through the activities the shadow application records as started.
 */
package cz.sysazo.chmu.basic.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.data.prefs.WidgetPrefs
import app.forecast.view.WarningsDetailFragment
import app.widget.ForecastWidgetItem
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DetailActivity
import cz.sysazo.chmu.basic.activity.DrawerActivity
import cz.sysazo.chmu.basic.data.entity.LocalityItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForecastWidgetProviderTest {

	private val app = RuntimeEnvironment.getApplication()
	private val widgets = shadowOf(AppWidgetManager.getInstance(app))
	/**
	 * When the widget is clicked, the locality's first value comes back as the "locality_id" extra
	 * and its last value as "orp_id".
	 */
	private val brno = LocalityItem(3, null, "Brno", null, 77, 329, 6202)

	@Before
	fun setUp() = TestEnvironment.start()

	/**
	 * Places a widget, stores its item as configuration does and asks the provider to redraw. The
	 * refresh was scheduled just now, so no refresh run redraws it meanwhile.
	 */
	private fun placeAndDraw(item: ForecastWidgetItem): View {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_widget_work_run_time", System.currentTimeMillis()).commit()
		val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.widget_forecast)
		WidgetPrefs(app).saveWidgetItem(widgetId, item)
		// Addressed to the provider class so that only it receives the broadcast; idling the main
		// looper next lets onReceive run before the view is read.
		app.sendBroadcast(Intent("cz.sysazo.chmu.action_update_widget").setClass(app, ForecastWidgetProvider::class.java))
		ShadowLooper.idleMainLooper()
		return widgets.getViewFor(widgetId)
	}

	/**
	 * Takes the middle pixel of the shown bitmap; the cast throws if the ImageView holds anything
	 * but a BitmapDrawable.
	 */
	private fun View.centrePixel(id: Int): Int =
		((findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap).let { it.getPixel(it.width / 2, it.height / 2) }

	/**
	 * Decodes the resource itself so that its centre pixel can be matched against the widget's
	 * image, one point rather than the whole bitmap.
	 */
	private fun drawableCentre(id: Int): Int =
		BitmapFactory.decodeResource(app.resources, id).let { it.getPixel(it.width / 2, it.height / 2) }

	private fun refreshWork(): List<WorkInfo> =
		WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh_worker_tag").get()

	@Test
	fun storedItemIsDrawnWithItsClicks() {
		// Traced values: 5 shows as "5°", and 3 and 7 as "3°/7°". The seventh argument, false,
		// gives the light text colour, and warning level 2 keeps the warning icon on screen to be
		// clicked.
		val widget = placeAndDraw(ForecastWidgetItem(brno, 5, 3, 7, 5, true, false, 2))

		assertEquals("Brno", widget.findViewById<TextView>(R.id.tv_city).text.toString())
		assertEquals("5°", widget.findViewById<TextView>(R.id.tv_now_temperature).text.toString())
		assertEquals("3°/7°", widget.findViewById<TextView>(R.id.tv_temperature).text.toString())
		assertEquals(drawableCentre(R.drawable.ic_weather_5_n), widget.centrePixel(R.id.iv_now_weather_image))
		assertEquals(ContextCompat.getColor(app, R.color.widget_temp_now), widget.findViewById<TextView>(R.id.tv_city).currentTextColor)

		widget.findViewById<View>(R.id.iv_warning).performClick()
		// nextStartedActivity hands out the started intents in order, so the warning click must be
		// checked before the widget click.
		val warning = shadowOf(app).nextStartedActivity
		assertEquals(DetailActivity::class.java.name, warning.component!!.className)
		assertEquals(WarningsDetailFragment::class.java.name, warning.getStringExtra("DetailActivity.fragmentClassName"))
		assertEquals(6202, warning.getIntExtra("orp_id", 0))
		widget.performClick()
		val main = shadowOf(app).nextStartedActivity
		assertEquals(DrawerActivity::class.java.name, main.component!!.className)
		assertEquals(3, main.getIntExtra("locality_id", 0))
	}

	@Test
	fun warningIconIsTintedByLevelOrHidden() {
		val tints = mapOf(
			0 to R.color.warning_black, 1 to R.color.marigold_yellow, 2 to R.color.pumpkin_orange, 3 to R.color.warning_red)
		// Each level is drawn on a fresh widget; the "level n" message names the level that
		// failed.
		for ((level, colour) in tints) {
			val widget = placeAndDraw(ForecastWidgetItem(brno, 5, 3, 7, 25, false, false, level))
			assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.iv_warning).visibility)
			assertEquals("level $level", ContextCompat.getColor(app, colour), widget.centrePixel(R.id.iv_warning))
		}
		// dark theme: white text, and the basic level in white
		val dark = placeAndDraw(ForecastWidgetItem(brno, 5, 3, 7, 25, false, true, 0))
		assertEquals(ContextCompat.getColor(app, android.R.color.white), dark.centrePixel(R.id.iv_warning))
		assertEquals(ContextCompat.getColor(app, android.R.color.white), dark.findViewById<TextView>(R.id.tv_city).currentTextColor)
		// no warning (-1) or an unknown level: hidden
		for (level in listOf(-1, 4)) {
			val widget = placeAndDraw(ForecastWidgetItem(brno, 5, 3, 7, 25, false, false, level))
			assertEquals("level $level", View.GONE, widget.findViewById<View>(R.id.iv_warning).visibility)
		}
	}

	@Test
	fun deletingWidgetsClearsTheirPrefsAndTheLastCancelsRefresh() {
		val prefs = PreferenceManager.getDefaultSharedPreferences(app)
		val (kept, deleted) = widgets.createWidgets(ForecastWidgetProvider::class.java, R.layout.widget_forecast, 2).toList()
		// the refresh scheduled by the first widget has had its run (nothing configured yet: retry)
		TestEnvironment.waitFor { refreshWork().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
		for (widgetId in listOf(kept, deleted)) {
			WidgetPrefs(app).saveWidgetItem(widgetId, ForecastWidgetItem(brno, 5, 3, 7, 5, true, true, 1))
		}

		app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, ForecastWidgetProvider::class.java)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted))
		ShadowLooper.idleMainLooper()
		assertEquals(emptyList<String>(), prefs.all.keys.filter { it.endsWith("_$deleted") })
		// A saved item leaves twelve keys ending in the widget id, and all of them must survive
		// the other widget's deletion.
		assertEquals(12, prefs.all.keys.count { it.endsWith("_$kept") })
		assertEquals(WorkInfo.State.ENQUEUED, refreshWork().single().state)

		app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, ForecastWidgetProvider::class.java)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, kept))
		// DISABLED follows the last deletion, as Android sends it once a provider's final widget
		// is gone; the cancellation lands asynchronously, hence the wait.
		app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, ForecastWidgetProvider::class.java))
		TestEnvironment.waitFor { refreshWork().single().state == WorkInfo.State.CANCELLED }
		assertEquals(emptyList<String>(), prefs.all.keys.filter { it.endsWith("_$kept") })
	}

	@Test
	fun refreshIsScheduledOnceIn15MinutesUnlessForced() {
		val prefs = PreferenceManager.getDefaultSharedPreferences(app)
		// Gives the id of the one unfinished refresh; single throws if none or more than one is
		// pending, so every call also checks that scheduling does not pile up work.
		fun workId() = refreshWork().single { !it.state.isFinished }.id
		fun update() {
			app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ForecastWidgetProvider::class.java)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(
					android.content.ComponentName(app, ForecastWidgetProvider::class.java))))
			ShadowLooper.idleMainLooper()
		}
		// the first widget schedules the work; an update right after leaves it
		widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.widget_forecast)
		val first = workId()
		update()
		assertEquals(first, workId())
		// 14 minutes after the last scheduling still too early, 16 minutes after it is rescheduled
		prefs.edit().putLong("last_widget_work_run_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(14)).commit()
		update()
		assertEquals(first, workId())
		prefs.edit().putLong("last_widget_work_run_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16)).commit()
		update()
		val second = workId()
		assertNotEquals(first, second)
		// opening the app sends the restart action, which reschedules at once
		Robolectric.buildActivity(DrawerActivity::class.java).setup()
		ShadowLooper.idleMainLooper()
		assertNotEquals(second, workId())
	}
}
