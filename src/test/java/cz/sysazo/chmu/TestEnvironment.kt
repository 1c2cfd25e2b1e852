package cz.sysazo.chmu

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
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

	val apiUrl: String by lazy {
		val server = ForecastApiStub.start(0)
		"http://127.0.0.1:${server.address.port}/".also { System.setProperty("forecast.api.url", it) }
	}

	/** Call first in every test (@Before). */
	fun start() {
		apiUrl
		AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
		WorkManagerImpl.setDelegate(null)
		Trackers.setInstance(null)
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
