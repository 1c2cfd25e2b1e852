package app.viewmodel

import android.Manifest
import android.location.Location
import android.os.Looper
import app.location3.LocationProvider
import com.google.android.gms.location.LocationRequest
import cz.sysazo.chmu.TestEnvironment
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {

	@Before
	fun setUp() = TestEnvironment.start()

	@Test
	fun explore() {
		val app = RuntimeEnvironment.getApplication()
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
		val got = mutableListOf<String>()
		val p = LocationProvider(app) { l -> got.add("loc=$l thread=${Thread.currentThread().name}") }
		val t = p.fusedClient.lastLocation
		t.addOnCompleteListener { println("EXPLORE complete success=${it.isSuccessful} ex=${it.exception} res=${if (it.isSuccessful) it.result else null}") }
		p.requestLocation()
		val end = System.currentTimeMillis() + 8000
		while (System.currentTimeMillis() < end && got.isEmpty()) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
		println("EXPLORE got=$got complete=${t.isComplete}")
		try {
			val req = LocationRequest.create()
			val tt = p.fusedClient.requestLocationUpdates(req, p.locationCallback, Looper.getMainLooper())
			val end2 = System.currentTimeMillis() + 5000
			while (System.currentTimeMillis() < end2 && !tt.isComplete) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
			println("EXPLORE updates complete=${tt.isComplete} ex=${if (tt.isComplete) tt.exception else null}")
		} catch (e: Throwable) { println("EXPLORE updates threw $e") }
		println("EXPLORE threads=" + Thread.getAllStackTraces().keys.map { it.name })
	}
}
