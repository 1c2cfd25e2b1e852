/*
 * Checks that a launch through TestEnvironment.launch shows the drawer layout, the navigation view
 * and a tab layout holding five tabs.
 */
package cz.sysazo.chmu.basic.activity

import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DrawerActivityTest {

	@Before
	fun setUp() = TestEnvironment.start()

	@Test
	fun launcherIntentShowsDrawerAndFiveTabs() {
		val activity = TestEnvironment.launch()
		// Idling the main looper runs the work the launch posted before the views are checked.
		ShadowLooper.idleMainLooper()

		assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
		assertNotNull(activity.findViewById<NavigationView>(R.id.nav_view))
		val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
		assertEquals(5, tabs.tabCount)
	}
}
