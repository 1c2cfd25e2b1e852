/*
 * Shared support for the Robolectric tests. start() starts the stub API once, through apiUrl, then
 * clears static singletons by reflection so that each test builds them on its own application, and
 * marks the network as validated. waitFor and settle drive the main looper while background work
 * goes on. launch and answerPermissionRequest act as the launcher and the system's permission
 * dialog do. downloadLocalities and selectLocalities fill locality data from the stub.
 */
package cz.sysazo.chmu

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import app.core.common.util.normalize
import app.data.api.ForecastApi
import app.data.locality.LocalityRepository
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.source.local.AppDatabase
import cz.sysazo.chmu.basic.service.UrlListWorker
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ForecastApiStub
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Test support: the forecast API stand-in (one per test JVM, the app pointed at it before any
 * request) and fresh app singletons for every test, as a new process would have them.
 */
object TestEnvironment {

	/**
	 * Set by apiUrl's initializer and replaced in whileApiDown; whileApiDown throws if apiUrl was
	 * never read.
	 */
	private lateinit var server: HttpServer

	val apiUrl: String by lazy {
		// Port 0 lets the system pick a free port; the lazy delegate starts the server once per
		// JVM.
		server = ForecastApiStub.start(0)
		"http://127.0.0.1:${server.address.port}/".also { System.setProperty("forecast.api.url", it) }
	}

	/** Runs [block] while the forecast API can't be reached (its server down), then serves it again at the same address. */
	fun whileApiDown(block: () -> Unit) {
		// The same port is kept, so the address already stored in the system property stays valid
		// after the restart.
		val port = server.address.port
		server.stop(0)
		try {
			block()
		} finally {
			// In finally, so the server comes back even if block fails.
			server = ForecastApiStub.start(port)
		}
	}

	/** Call first in every test (@Before). */
	fun start() {
		// Reading apiUrl starts the server on the first call only.
		apiUrl
		// Nulling each static instance field below makes its next use build a new instance on this
		// test's application.
		AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
		WorkManagerImpl.setDelegate(null)
		WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
		// Firebase keeps its app (and the topic store) across tests: give them this test's application
		FirebaseApp.clearInstancesForTest()
		Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference")
			.apply { isAccessible = true }.set(null, null)
		// Initialized after the instances and the topic store are cleared, so Firebase takes the
		// new application.
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
		Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
		// The activities' default view model factory keeps the first test's application: give them this one's
		ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
			.apply { isAccessible = true }.set(null, null)
		// The host is online: its active network is validated (WorkManager's CONNECTED constraint
		// asks for that from API 26 on)
		val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
		// Adds the capabilities to the network Robolectric reports as active.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
			shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		})
	}

	/** Runs the main looper until [done] holds or [timeoutMs] passes; background work goes on meanwhile. */
	fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
		val end = System.currentTimeMillis() + timeoutMs
		while (!done()) {
			// The check runs before each idle and throws IllegalStateException with "timed out".
			check(System.currentTimeMillis() < end) { "timed out" }
			ShadowLooper.idleMainLooper()
			// The short sleep gives background threads time to finish.
			Thread.sleep(20)
		}
		// One more idle after the condition holds runs the work posted by the step that satisfied
		// it.
		ShadowLooper.idleMainLooper()
	}

	/** Lets a few frames pass, so the screens lay out as they would on a device. */
	fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

	/** Picks [item] in [activity]'s drawer menu and lets the screen it opens [settle]. */
	fun selectDrawerItem(activity: Activity, item: Int) {
		// performIdentifierAction runs the item as a tap in the drawer menu would.
		activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
		settle()
	}

	/** Starts the activity the manifest's launcher intent names, as the launcher does. */
	fun launch(): Activity {
		val app = RuntimeEnvironment.getApplication()
		val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
		// The !! fails if no activity answers the launcher intent.
		val name = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
		@Suppress("UNCHECKED_CAST")
		return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
	}

	/** Answers [activity]'s pending permission request as the system's dialog does; returns what was asked. */
	fun answerPermissionRequest(activity: Activity, grant: Boolean): List<String> {
		// Intents started before the permission request are taken and dropped; first throws if
		// there is no such request.
		val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
			.first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
		val asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
		// Granted in the shadow application before the result arrives, so permission checks match
		// the result.
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked)
		val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
		// The names and results arrays have the same length, with one result repeated for every
		// name asked.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { result }))
		// Runs the work the activity posts on receiving the result.
		ShadowLooper.idleMainLooper()
		return asked.toList()
	}

	/** The stand-in's locality list downloaded, as the drawer's daily check does. */
	fun downloadLocalities(timeoutMs: Long = 10_000) {
		UrlListWorker.enqueue()
		waitFor(timeoutMs) {
			// A unique work that fails never reaches SUCCEEDED, so the wait then times out.
			WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("WORK_NAME_URL_LIST").get()
				.firstOrNull()?.state == WorkInfo.State.SUCCEEDED
		}
	}

	/** The stand-in's locality list stored and [ids] selected, as the list download and the locality screen store them. */
	fun selectLocalities(vararg ids: Int) = runBlocking {
		// The Retrofit calls run synchronously inside runBlocking, and each !! fails the test if
		// the stub's answer lacks that part.
		val api = ForecastApi.companion.getService()
		val url = api.fetchUrlLists().execute().body()!!.lists!!.locality!!
		val list = api.fetchLocalityList(url).execute().body()!!.list!!
		// Normalized names are filled in as the app stores them for search.
		list.forEach { it.nameNorm = it.name.normalize(); it.villageNorm = it.village.normalize() }
		val repository = LocalityRepository(RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor())
		// check throws if the list was not stored.
		check(repository.saveLocalityList(list))
		repository.saveSelectionIds(ids.toList())
		// Returns the whole list, so callers can read a selected entry's grid cell.
		list
	}
}
