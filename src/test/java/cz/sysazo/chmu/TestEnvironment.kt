package cz.sysazo.chmu

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import cz.sysazo.chmu.basic.data.source.local.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ForecastApiStub

/**
 * Test support: the forecast API stand-in (one per test JVM, the app pointed at it before any
 * request) and fresh app singletons for every test, as a new process would have them.
 */
object TestEnvironment {

	private lateinit var server: HttpServer

	val apiUrl: String by lazy {
		server = ForecastApiStub.start(0)
		"http://127.0.0.1:${server.address.port}/".also { System.setProperty("forecast.api.url", it) }
	}

	/** Runs [block] while the forecast API can't be reached (its server down), then serves it again at the same address. */
	fun whileApiDown(block: () -> Unit) {
		val port = server.address.port
		server.stop(0)
		try {
			block()
		} finally {
			server = ForecastApiStub.start(port)
		}
	}

	/** Call first in every test (@Before). */
	fun start() {
		apiUrl
		AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
		WorkManagerImpl.setDelegate(null)
		WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
		// Firebase keeps its app (and the topic store) across tests: give them this test's application
		FirebaseApp.clearInstancesForTest()
		Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference")
			.apply { isAccessible = true }.set(null, null)
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
		Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
		// The activities' default view model factory keeps the first test's application: give them this one's
		ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
			.apply { isAccessible = true }.set(null, null)
		// The host is online: its active network is validated (WorkManager's CONNECTED constraint
		// asks for that from API 26 on)
		val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
			shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		})
	}

	/** Runs the main looper until [done] holds or [timeoutMs] passes; background work goes on meanwhile. */
	fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
		val end = System.currentTimeMillis() + timeoutMs
		while (!done()) {
			check(System.currentTimeMillis() < end) { "timed out" }
			ShadowLooper.idleMainLooper()
			Thread.sleep(20)
		}
		ShadowLooper.idleMainLooper()
	}
}
