/*
 * Robolectric tests of the widget configuration screen, started as a launcher would start it and
 * resolved from the manifest by action. configure resolves the activity for
 * ACTION_APPWIDGET_CONFIGURE within this package, builds it with the widget id and waits until the
 * confirm button becomes visible. The tests then drive the search field, the suggestion list and
 * the confirm button. They check the result code, the widget id in the result intent, what
 * WidgetPrefs stored and the views the shadow AppWidgetManager holds for the widget. Errors keep
 * the form open, and backing out cancels without storing a locality.
 */
package cz.sysazo.chmu.basic.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.data.prefs.WidgetPrefs
import app.viewmodel.LocalitySearchViewModel
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.widget.ForecastWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationActivityTest {

	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Both fields are built once per test, since JUnit creates a new instance of the class for
	 * each test method.
	 */
	private val widgets = shadowOf(AppWidgetManager.getInstance(app))

	@Before
	fun setUp() = TestEnvironment.start()

	/**
	 * Starts the configuration of [widgetId] as the launcher does and waits for the form, shown once
	 * the locality list is downloaded.
	 */
	private fun configure(widgetId: Int): ActivityController<Activity> {
		// setPackage limits resolution to this app, so the test finds the app's own configuration
		// activity and no other.
		val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.packageName)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
		@Suppress("UNCHECKED_CAST")
		val activityClass = Class.forName(app.packageManager.resolveActivity(configure, 0)!!.activityInfo.name) as Class<Activity>
		// The activity is built with the configure intent so that it reads the widget id from it.
		val controller = Robolectric.buildActivity(activityClass, configure).setup()
		TestEnvironment.waitFor {
			controller.get().findViewById<View>(R.id.btn_confirm).visibility == View.VISIBLE
		}
		return controller
	}

	@Test
	fun pickedLocalityIsFetchedStoredAndDrawn() {
		// createWidget returns the new id that the configuration and the stored item are keyed by.
		val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.widget_forecast)
		val activity = configure(widgetId).get()

		activity.findViewById<EditText>(R.id.search_edit).setText("Brno")
		val suggestions = activity.findViewById<RecyclerView>(R.id.suggest_list)
		// Suggestions arrive asynchronously; the first view holder exists only once the list is
		// bound.
		TestEnvironment.waitFor { suggestions.findViewHolderForAdapterPosition(0) != null }
		suggestions.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
		activity.findViewById<SwitchCompat>(R.id.sw_dark_theme).isChecked = true
		activity.findViewById<Button>(R.id.btn_confirm).performClick()
		// Confirming fetches the locality's weather and warning before the activity finishes.
		TestEnvironment.waitFor { activity.isFinishing }

		assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
		// The result intent must echo the widget id, or the launcher can't match the result to its
		// widget.
		assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
		val item = WidgetPrefs(app).loadWidgetItem(widgetId)
		assertEquals("Brno", item.localityItem.name)
		// The warning level fetched for the picked locality is stored with it.
		assertEquals(1, item.warning)
		assertTrue(item.darkTheme)
		val widget = widgets.getViewFor(widgetId)
		assertEquals("Brno", widget.findViewById<TextView>(R.id.tv_city).text.toString())
		assertEquals("${item.temperatureNow}°", widget.findViewById<TextView>(R.id.tv_now_temperature).text.toString())
		// The warning icon shows because the stored warning level is nonzero.
		assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.iv_warning).visibility)
	}

	@Test
	fun confirmErrorsKeepTheFormAndBackingOutCancels() {
		val widgetId = widgets.createWidget(ForecastWidgetProvider::class.java, R.layout.widget_forecast)
		val controller = configure(widgetId)
		val activity = controller.get()
		val confirm = activity.findViewById<Button>(R.id.btn_confirm)
		val search = activity.findViewById<EditText>(R.id.search_edit)
		val suggestions = activity.findViewById<RecyclerView>(R.id.suggest_list)
		val form = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container)!!

		// text typed and cleared before its suggestions come: the list stays empty
		search.setText("Brno")
		search.setText("")
		// Waiting for non-null results ensures the cleared query was processed, so the empty list
		// isn't merely an earlier, not yet filled state.
		TestEnvironment.waitFor { ViewModelProvider(form).get(LocalitySearchViewModel::class.java).results.value != null }
		assertEquals(0, suggestions.adapter!!.itemCount)

		// no locality picked, no current location
		confirm.performClick()
		ShadowLooper.idleMainLooper()
		// With no locality and no current location, confirm shows the locality error and the form
		// stays.
		assertEquals(app.getString(R.string.error_locality), ShadowToast.getTextOfLatestToast())
		assertEquals(View.VISIBLE, confirm.visibility)

		// the picked locality's weather and warning can't be fetched
		search.setText("Brno")
		TestEnvironment.waitFor { suggestions.findViewHolderForAdapterPosition(0) != null }
		suggestions.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
		// whileApiDown makes the fetch fail for the block only; the server error toast is the
		// test's sign that the attempt ended.
		TestEnvironment.whileApiDown {
			confirm.performClick()
			TestEnvironment.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_server) }
		}
		assertEquals(View.VISIBLE, confirm.visibility)
		// A failed fetch neither hides the form nor finishes the activity.
		assertFalse(activity.isFinishing)

		// the form's view made anew still shows each message once
		activity.supportFragmentManager.beginTransaction().detach(form).commitNow()
		activity.supportFragmentManager.beginTransaction().attach(form).commitNow()
		activity.findViewById<EditText>(R.id.search_edit).setText("")
		val toasts = ShadowToast.shownToastCount()
		activity.findViewById<Button>(R.id.btn_confirm).performClick()
		ShadowLooper.idleMainLooper()
		// Exactly one new toast shows that earlier messages aren't shown again to the rebuilt
		// view.
		assertEquals(toasts + 1, ShadowToast.shownToastCount())

		// Back cancels the configuration yet still returns the widget id.
		controller.get().onBackPressed()
		assertTrue(activity.isFinishing)
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
		assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
		// The key pattern "locality_name_widget_<id>" must hold nothing after a cancel.
		assertEquals(null, WidgetPrefs(app).prefs.getString("locality_name_widget_$widgetId", null))
	}
}
