/*
 * Tests the messaging service declared in the manifest by building it through Robolectric and
 * calling onMessageReceived with a RemoteMessage made from a bundle. A message carrying
 * notification keys posts on the "warnings" channel; tapping it opens the drawer on the warnings
 * tab with the ORP list in the map URL and then opens the warning detail. Data-only messages, and
 * any message while notifications are disabled, post nothing and create no channel.
 */
package cz.sysazo.chmu.basic.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import app.forecast.view.MainTabsFragment
import app.forecast.view.WarningsFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DetailActivity
import cz.sysazo.chmu.basic.activity.DrawerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasicFcmServiceTest {

	private val app get() = RuntimeEnvironment.getApplication()
	private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

	@Before
	fun setUp() = TestEnvironment.start()

	/**
	 * Hands a message to the service the messaging library resolves from the manifest ("gcm.n.*" keys are the
	 * notification, the rest data).
	 */
	private fun receive(vararg keys: Pair<String, String>) {
		val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
		@Suppress("UNCHECKED_CAST")
		val service = Class.forName(app.packageManager.resolveService(event, 0)!!.serviceInfo.name) as Class<FirebaseMessagingService>
		val message = RemoteMessage(Bundle().apply { keys.forEach { putString(it.first, it.second) } })
		// create() runs the service's onCreate before the message is handed over.
		Robolectric.buildService(service, event).create().get().onMessageReceived(message)
	}

	/** The next activity the app started whose class is [name], skipping others (the one-time news screen). */
	private fun nextStarted(name: String): Intent =
			generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == name }

	@Test
	fun warningIsNotifiedAndItsTapOpensTheWarningDetailOfItsOrp() {
		// "gcm.n.e" set to "1" marks the bundle as carrying a notification part, whose body
		// becomes the notification text.
		receive("gcm.n.e" to "1", "gcm.n.body" to "Silný vítr", "orp_id" to "[6202]")

		// The warning is posted under notification id 0.
		val notification = shadowOf(notificationManager).getNotification(0)
		assertEquals("warnings", notification.channelId)
		assertEquals(app.getString(R.string.notification_channel_name), notificationManager.getNotificationChannel("warnings").name)
		assertEquals("Silný vítr", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

		// Sending the content intent records an activity start, which the drawer is then built
		// from.
		notification.contentIntent.send()
		val tap = nextStarted(DrawerActivity::class.java.name)
		val drawer = Robolectric.buildActivity(DrawerActivity::class.java, tap).setup().get()
		// The tap switches the drawer to tab 4, the warnings map.
		TestEnvironment.waitFor { drawer.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition == 4 }
		assertEquals(app.getString(R.string.nav_warnings), drawer.supportActionBar!!.title)
		val tabs = drawer.supportFragmentManager.findFragmentById(R.id.drawerContainer) as MainTabsFragment
		val map = shadowOf((tabs.fragmentAdapter.currentFragment as WarningsFragment).getActiveWebView()).lastLoadedUrl
		// The bracketed list "[6202]" becomes "orps=6202" in the map URL, with refresh added.
		assertTrue(map, map.endsWith("#orps=6202&refresh=1"))

		// The detail is started after the drawer handles the tap, so it is read from the queue
		// second.
		val detail = Robolectric.buildActivity(DetailActivity::class.java, nextStarted(DetailActivity::class.java.name)).setup().get()
		val page = shadowOf(detail.findViewById<WebView>(R.id.webview)).lastLoadedUrl
		assertTrue(page, page.endsWith("detail-v3.html#orp=6202&refresh=1"))
	}

	@Test
	fun nothingIsPostedForDataOnlyMessagesOrWhenNotificationsAreDisabled() {
		receive("orp_id" to "[6202]")
		// A message without notification keys posts nothing.
		assertEquals(0, shadowOf(notificationManager).size())

		shadowOf(notificationManager).setNotificationsEnabled(false)
		receive("gcm.n.e" to "1", "gcm.n.body" to "Silný vítr", "orp_id" to "[6202]")
		assertEquals(0, shadowOf(notificationManager).size())
		// With notifications disabled, nothing is posted and the channel is never created.
		assertNull(notificationManager.getNotificationChannel("warnings"))
	}
}
