/*
 * Robolectric tests of drawer navigation: each drawer item either switches the main tab, swaps the
 * fragment in the drawer container or starts another activity, and back returns to the tabs. setUp
 * builds and settles a new DrawerActivity for every test, and the helpers always read the current
 * activity through the controller. Started intents are taken from the application shadow's queue
 * by predicate, so unrelated starts are skipped and consumed on the way. The second-app item is
 * followed through its offer dialog, the store and web fallbacks, the error toasts and the
 * installed-package case, and a long press on the header is traced to a zipped log shared through
 * a file provider.
 */
package cz.sysazo.chmu.basic.activity

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.forecast.view.AboutFragment
import app.forecast.view.BioMapFragment
import app.forecast.view.ForecastTextFragment
import app.forecast.view.LocalityFragment
import app.forecast.view.MainTabsFragment
import app.forecast.view.MeteogramFragment
import app.forecast.view.TicksFragment
import app.viewmodel.MainViewModel
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import cz.sysazo.chmu.App
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerNavigationTest {

	private val app get() = RuntimeEnvironment.getApplication()
	private lateinit var controller: ActivityController<DrawerActivity>
	private val drawer get() = controller.get()

	@Before
	fun setUp() {
		TestEnvironment.start()
		controller = Robolectric.buildActivity(DrawerActivity::class.java).setup()
		TestEnvironment.settle()
	}

	private fun select(item: Int) = TestEnvironment.selectDrawerItem(drawer, item)

	private fun back() {
		drawer.onBackPressed()
		TestEnvironment.settle()
	}

	private fun title() = drawer.supportActionBar!!.title.toString()
	private fun shown() = drawer.supportFragmentManager.findFragmentById(R.id.drawerContainer)!!
	private fun tab() = drawer.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition
	/**
	 * The first element of MainViewModel's title pair is the title that tabs 0 and 1 show in place
	 * of their menu item's title.
	 */
	private fun defaultTitle() = ViewModelProvider(drawer).get(MainViewModel::class.java).getTitle().first

	/** The next activity the app started that [matches], skipping others (the one-time news screen). */
	private fun nextStarted(matches: (Intent) -> Boolean): Intent =
			generateSequence { shadowOf(app).nextStartedActivity }.first(matches)

	/** Picks the second-app item, checks the store offer and accepts it. */
	private fun acceptSecondAppOffer() {
		select(R.id.nav_app)
		val dialog = ShadowDialog.getLatestDialog() as AlertDialog
		assertEquals(app.getString(R.string.offer_second_app_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		TestEnvironment.settle()
	}

	@Test
	fun drawerItemsShowTheirScreenAndTitleAndBackReturnsToTheFirstTab() {
		// Tabs 2 to 4 are titled after their menu item.
		for ((item, tabIndex) in listOf(R.id.nav_fall_radar to 2, R.id.nav_fall_forecast to 3, R.id.nav_warnings to 4)) {
			select(item)
			assertEquals(tabIndex, tab())
			assertEquals(drawer.navigationTitle(item), title())
		}
		for ((item, tabIndex) in listOf(R.id.nav_forecast_six_days to 1, R.id.nav_today to 0)) {
			select(item)
			assertEquals(tabIndex, tab())
			assertEquals(defaultTitle(), title())
		}
		// These items replace the tab host in the container rather than switching tabs.
		for ((item, screen) in listOf(R.id.nav_bio to BioMapFragment::class.java, R.id.nav_tick to TicksFragment::class.java,
				R.id.nav_location to LocalityFragment::class.java, R.id.nav_forecast_text to ForecastTextFragment::class.java,
				R.id.nav_about to AboutFragment::class.java)) {
			select(item)
			assertEquals(screen, shown().javaClass)
			assertEquals(drawer.navigationTitle(item), title())
		}
		// Back from a swapped-in screen restores the tab host; back from the warnings tab goes to
		// tab 0.
		back()
		assertTrue(shown() is MainTabsFragment)
		select(R.id.nav_warnings)
		back()
		assertEquals(0, tab())

		select(R.id.nav_meteogram)
		// The meteogram item starts DetailActivity with the fragment class name as an extra
		// instead of changing the drawer.
		val meteogram = nextStarted { it.component?.className == DetailActivity::class.java.name }
		assertEquals(MeteogramFragment::class.java.name, meteogram.getStringExtra("DetailActivity.fragmentClassName"))

		acceptSecondAppOffer()
		// Accepting the offer while the second app is absent opens its store listing through a
		// market URI.
		assertEquals(Uri.parse("market://details?id=cz.sysazo.chmu.expert"), nextStarted { it.action == Intent.ACTION_VIEW }.data)
		shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cz.sysazo.chmu.expert" })
		select(R.id.nav_app)
		// Once the package is installed, the same item starts that app's drawer activity directly
		// with ACTION_VIEW.
		assertEquals(ComponentName("cz.sysazo.chmu.expert", "cz.sysazo.chmu.expert.activity.DrawerActivity"),
				nextStarted { it.action == Intent.ACTION_VIEW }.component)
	}

	@Test
	fun localityManagerFromATabMenuReturnsToThatTab() {
		select(R.id.nav_forecast_six_days)
		// The locality manager menu starts DrawerActivity again; newIntent delivers that intent to
		// the running activity, as a single-top launch would.
		shadowOf(drawer).clickMenuItem(R.id.menu_locality_manager)
		controller.newIntent(nextStarted { it.component?.className == DrawerActivity::class.java.name })
		TestEnvironment.settle()
		assertTrue(shown() is LocalityFragment)
		assertEquals(app.getString(R.string.nav_location), title())

		back()
		assertTrue(shown() is MainTabsFragment)
		// Back returns to the tab the manager was opened from, here tab 1, not to tab 0.
		assertEquals(1, tab())
	}

	@Test
	fun longPressOnTheDrawerHeaderOffersTheZippedLogByEmail() {
		drawer.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performLongClick()

		val chooser = nextStarted { it.action == Intent.ACTION_CHOOSER }
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		assertEquals(Intent.ACTION_SEND, send.action)
		val zip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		assertEquals("cz.sysazo.chmu.basic.fileProvider", zip.authority)
		// The provider names the file it serves (opening its descriptor needs a JVM flag the build doesn't set)
		val name = app.contentResolver.query(zip, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
				.use { it.moveToFirst(); it.getString(0) }
		// Every zip entry is read into a name-to-text map; nextEntry returns null after the last
		// entry, which ends the sequence.
		val zipped = ZipInputStream(File(app.filesDir, name).inputStream()).use { stream ->
			generateSequence { stream.nextEntry }.associate { it.name to String(stream.readBytes()) }
		}
		// getValue throws if the archive has no "app0.log" entry.
		val log = zipped.getValue("app0.log")
		assertTrue(log.isNotEmpty())
		// The live log may have grown since it was zipped, so the zipped copy need only be its
		// start.
		assertTrue(File(App.getLogFolder(), "app0.log").readText().startsWith(log))
	}

	@Test
	fun secondAppFallsBackToTheWebListingAndToastsWhenNothingOpens() {
		// With checkActivities(true), starting an intent that nothing resolves throws instead of
		// being recorded.
		shadowOf(app).checkActivities(true)
		val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=cz.sysazo.chmu.expert"))

		acceptSecondAppOffer()
		// With neither the store nor a browser resolvable, the offer ends in a toast.
		assertEquals(app.getString(R.string.common_google_play_services_unknown_issue), ShadowToast.getTextOfLatestToast())

		// Registering a browser for the web listing URL makes the fallback start that intent.
		shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
			activityInfo = shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("browser", "browser.Main"))
		})
		acceptSecondAppOffer()
		assertEquals(web.data, nextStarted { it.action == Intent.ACTION_VIEW }.data)

		shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "cz.sysazo.chmu.expert" })
		select(R.id.nav_app)
		// Once the package is installed but its activity can't be resolved, the item shows the
		// open-app error toast.
		assertEquals(app.getString(R.string.open_app_error), ShadowToast.getTextOfLatestToast())
	}

	/**
	 * The expected title is read from the navigation menu itself, so tests don't depend on the
	 * translated strings.
	 */
	private fun DrawerActivity.navigationTitle(item: Int) =
			findViewById<NavigationView>(R.id.nav_view).menu.findItem(item).title.toString()
}
