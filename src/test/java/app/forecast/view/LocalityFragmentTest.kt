/*
 * Robolectric tests of the locality screen reached from the drawer. openLocalities seeds the
 * stored selection and the locality list, starts DrawerActivity and waits for the selected list;
 * each test then acts through clicks, text or synthetic touches and checks the names in the rows,
 * the id list stored under locality_selected and the topic operations the messaging library
 * queued. The stored order follows the rows, e.g. [-97,1,3] is shown as the current location,
 * Praha and Brno.
 */
package app.forecast.view

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalityFragmentTest {

	private val app get() = RuntimeEnvironment.getApplication()
	private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
	/**
	 * Set only by openLocalities; activity reads it, so every test must call that first.
	 */
	private lateinit var drawer: ActivityController<DrawerActivity>
	private val activity get() = drawer.get()
	private val current get() = app.getString(R.string.current_location)
	private val praha = "Praha (okres Hlavní město Praha), obec Praha"
	private val smichov = "Smíchov (okres Hlavní město Praha), obec Praha"
	private val brno = "Brno (okres Brno-město), obec Brno"

	@Before
	fun setUp() = TestEnvironment.start()

	/** With the locality list downloaded and the ids [selected] stored, starts the drawer and opens the locality screen from it. */
	private fun openLocalities(selected: String? = null) {
		// commit writes synchronously, so the selection is in place before the activity starts and
		// shows it.
		selected?.let { prefs.edit().putString("locality_selected", it).commit() }
		TestEnvironment.downloadLocalities()
		drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup()
		TestEnvironment.selectDrawerItem(activity, R.id.nav_location)
		TestEnvironment.waitFor { names(R.id.selected_list).isNotEmpty() }
	}

	private fun list(id: Int) = activity.findViewById<RecyclerView>(id)

	/**
	 * Only the children RecyclerView has laid out, so rows scrolled out of view are not included.
	 */
	private fun rows(listId: Int): List<View> = list(listId).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

	/** The names shown in the rows of a list. */
	private fun names(listId: Int): List<String> = rows(listId).map { it.findViewById<TextView>(R.id.name).text.toString() }

	private fun row(listId: Int, name: String): View = rows(listId).first { it.findViewById<TextView>(R.id.name).text.toString() == name }

	/** Topic operations the messaging library has queued ("S!topic" subscribe, "U!topic" unsubscribe). */
	private fun topicOperations(): List<String> =
		app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
			.getString("topic_operation_queue", "")!!.split(",").filter { it.isNotEmpty() }

	/** A finger on the selected list: down at [from] (a view inside a row), moved by ([dx], [dy]) in steps, lifted. */
	private fun touch(from: View, dx: Float, dy: Float) {
		val listView = list(R.id.selected_list)
		val start = IntArray(2).also { from.getLocationInWindow(it) }
		val origin = IntArray(2).also { listView.getLocationInWindow(it) }
		// The centre of from, in the list's coordinates, since the events are dispatched to the
		// list.
		val x = start[0] - origin[0] + from.width / 2f
		val y = start[1] - origin[1] + from.height / 2f
		val time = SystemClock.uptimeMillis()
		fun send(action: Int, step: Int) {
			// Step n moves n tenths of the way, e.g. dy = -130 puts step 5 at y - 65 and step 10
			// at y - 130; event times and the main looper both advance 20 ms a step, so the
			// gesture has a steady speed.
			listView.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20L, action, x + dx * step / 10, y + dy * step / 10, 0))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
		}
		send(MotionEvent.ACTION_DOWN, 0)
		(1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
		send(MotionEvent.ACTION_UP, 10)
		// let the row settle or fly out
		repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
	}

	@Test
	fun searchedLocalityIsAddedStoredAndItsWarningsSubscribed() {
		openLocalities()
		// case and punctuation are ignored, every word is a prefix and all must match
		activity.findViewById<EditText>(R.id.search_edit).setText("PRAHA, smi")
		TestEnvironment.waitFor { names(R.id.suggest_list) == listOf(smichov) }
		// accents are ignored
		activity.findViewById<EditText>(R.id.search_edit).setText("cihost")
		val cihost = "Číhošť (okres Havlíčkův Brod), obec Číhošť"
		TestEnvironment.waitFor { names(R.id.suggest_list) == listOf(cihost) }

		row(R.id.suggest_list, cihost).findViewById<View>(R.id.add).performClick()
		TestEnvironment.waitFor { names(R.id.selected_list).size == 2 }
		assertEquals(listOf(current, cihost), names(R.id.selected_list))
		assertEquals("[-97,16]", prefs.getString("locality_selected", null))
		TestEnvironment.waitFor { topicOperations().isNotEmpty() }
		assertEquals(listOf("S!vystraha_orp_6106"), topicOperations())
	}

	@Test
	fun draggingALocalityReordersAndStoresTheSelection() {
		openLocalities("[-97,1,3]")
		assertEquals(listOf(current, praha, brno), names(R.id.selected_list))

		val handle = row(R.id.selected_list, brno).findViewById<View>(R.id.move_button)
		// past the top of the row above
		touch(handle, 0f, -1.3f * row(R.id.selected_list, brno).height)

		// The stored list changes with the rows, Brno's 3 now before Praha's 1.
		assertEquals(listOf(current, brno, praha), names(R.id.selected_list))
		assertEquals("[-97,3,1]", prefs.getString("locality_selected", null))
	}

	@Test
	fun swipeAndBinRemoveLocalitiesAndTheLastOfAnOrpUnsubscribes() {
		openLocalities("[-97,1,2,3]")
		assertEquals(listOf(current, praha, smichov, brno), names(R.id.selected_list))

		// Smíchov shares its ORP (1000) with Praha: removed, nothing unsubscribed
		touch(row(R.id.selected_list, smichov).findViewById(R.id.name), list(R.id.selected_list).width * 0.8f, 0f)
		TestEnvironment.waitFor { names(R.id.selected_list).size == 3 }
		assertEquals(listOf(current, praha, brno), names(R.id.selected_list))
		assertEquals("[-97,1,3]", prefs.getString("locality_selected", null))
		assertEquals(emptyList<String>(), topicOperations())

		// Praha is the last of ORP 1000
		row(R.id.selected_list, praha).findViewById<View>(R.id.left_button).performClick()
		TestEnvironment.waitFor { names(R.id.selected_list).size == 2 }
		assertEquals(listOf(current, brno), names(R.id.selected_list))
		assertEquals("[-97,3]", prefs.getString("locality_selected", null))
		TestEnvironment.waitFor { topicOperations().isNotEmpty() }
		assertEquals(listOf("U!vystraha_orp_1000"), topicOperations())
	}

	@Test
	fun pickedLocalityIsShownOnTheTodayTab() {
		openLocalities("[-97,1,3]")

		row(R.id.selected_list, brno).findViewById<View>(R.id.name).performClick()
		// Robolectric records the started intent instead of launching it; the test hands it back
		// to the same activity as a new intent.
		val today = shadowOf(activity).nextStartedActivity
		assertEquals(true, today.getBooleanExtra("open_today", false))
		drawer.newIntent(today)
		TestEnvironment.waitFor { activity.findViewById<TabLayout>(R.id.tab_layout)?.selectedTabPosition == 0 }

		assertEquals("Brno (okres Brno-město)", activity.supportActionBar!!.title)
		val tabs = activity.supportFragmentManager.findFragmentById(R.id.drawerContainer)!!
		val todayFragment = tabs.childFragmentManager.fragments.filterIsInstance<TodayFragment>().single()
		// The rows are the current location, Praha and Brno, so Brno's page is at index 2.
		assertEquals(2, todayFragment.requireView().findViewById<ViewPager>(R.id.pager).currentItem)
		// The app is closed, so the loads the pick started can't touch its views during the next test
		drawer.pause().stop().destroy()
	}
}
