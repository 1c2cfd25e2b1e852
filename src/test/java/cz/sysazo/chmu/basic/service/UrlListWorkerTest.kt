/*
 * Robolectric tests of the worker that downloads the locality list under the unique work name
 * "WORK_NAME_URL_LIST". Each test starts TestEnvironment first. It then watches the worker from
 * outside: its WorkManager state, the preferences "locality_list_url" and
 * "locality_list_last_check", the rows of the locality table and the "localities_result"
 * broadcasts. The expected URL and count are fetched from TestEnvironment.apiUrl, so the
 * assertions follow whatever that server serves.
 */
package cz.sysazo.chmu.basic.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.preference.PreferenceManager
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DrawerActivity
import cz.sysazo.chmu.basic.data.source.local.AppDatabase
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UrlListWorkerTest {

	private val app get() = RuntimeEnvironment.getApplication()
	private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

	@Before
	fun setUp() = TestEnvironment.start()

	/**
	 * Takes the first info of the unique work, or null before anything was enqueued; get() blocks
	 * until WorkManager answers.
	 */
	private fun work(): WorkInfo? =
		WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORK_NAME_URL_LIST").get().firstOrNull()

	/** The stand-in's locality-list URL and the number of localities in that list. */
	private fun standInList(): Pair<String, Int> {
		// Downloads the list index, takes the URL under "ciselniky"."lokality", then downloads
		// that list and counts its "lokality" array; both reads throw if the server is
		// unreachable.
		val lists = JSONObject(URL(TestEnvironment.apiUrl + "static/data/ciselniky/v1.json").readText())
		val listUrl = lists.getJSONObject("ciselniky").getString("lokality")
		return listUrl to JSONObject(URL(listUrl).readText()).getJSONArray("lokality").length()
	}

	/**
	 * Collects column 0 of every row as text; the sequence stops at the first null, so a NULL in
	 * that column also ends the list. COUNT(*) always yields one row, hence single() in the
	 * callers.
	 */
	private fun query(sql: String, vararg args: Any): List<String> =
		AppDatabase.getInstance(app).openHelper.readableDatabase.query(sql, args).use { c ->
			generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
		}

	/** The results the worker broadcasts, as they arrive. */
	private fun broadcastResults(): List<Boolean> = mutableListOf<Boolean>().also { results ->
		LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				results += intent.getBooleanExtra("localities_result", false)
			}
		}, IntentFilter("cz.sysazo.chmu.basic.data.source.LocalityRepository"))
	}

	/** The host's network is connected; [validated] says whether it has been found to reach the internet. */
	private fun networkValidated(validated: Boolean) {
		// Replaces the capabilities of the active network: INTERNET always, VALIDATED only when
		// asked, so both cases look connected and differ only in validation.
		val connectivity = app.getSystemService(ConnectivityManager::class.java)
		shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
			shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			if (validated) shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		})
	}

	@Test
	fun drawerStartDownloadsAndStoresTheListAndClearsTheSearchHint() {
		// The download waits for a working network: meanwhile the locality screen says it is downloading
		networkValidated(false)
		val drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
		TestEnvironment.selectDrawerItem(drawer, R.id.nav_location)
		TestEnvironment.waitFor { drawer.findViewById<EditText>(R.id.search_edit) != null }
		val search = drawer.findViewById<EditText>(R.id.search_edit)
		assertEquals(app.getString(R.string.downloading_wait_please), search.hint)
		// Without VALIDATED the work waits in the queue instead of running.
		assertEquals(WorkInfo.State.ENQUEUED, work()!!.state)

		networkValidated(true)
		TestEnvironment.waitFor { work()!!.state == WorkInfo.State.SUCCEEDED && search.hint == null }
		val (listUrl, count) = standInList()
		assertEquals(listUrl, prefs.getString("locality_list_url", null))
		assertEquals(count.toString(), query("SELECT COUNT(*) FROM locality").single())
		// Worked example of the normalised name: "Číhošť" is stored with its diacritics dropped,
		// as "Cihost".
		assertEquals(listOf("Cihost"), query("SELECT name_norm FROM locality WHERE name = ?", "Číhošť"))
	}

	@Test
	fun listWithAnUnchangedUrlIsNotDownloadedAgain() {
		// Presetting the URL the server currently advertises makes the worker see an unchanged
		// list.
		prefs.edit().putString("locality_list_url", standInList().first).commit()
		val results = broadcastResults()

		UrlListWorker.enqueue()
		TestEnvironment.waitFor { work()?.state == WorkInfo.State.SUCCEEDED && results.isNotEmpty() }
		// Exactly one broadcast, and true even though nothing was downloaded.
		assertEquals(listOf(true), results)
		// nothing downloaded: the table stays as it was
		assertEquals("0", query("SELECT COUNT(*) FROM locality").single())
		assertTrue(prefs.getLong("locality_list_last_check", 0) > 0)
	}

	@Test
	fun failedDownloadIsRetriedAndDoesNotCountAsACheck() {
		// Two days back is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms before now; the failed run
		// must leave it untouched.
		val lastCheck = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L
		prefs.edit().putLong("locality_list_last_check", lastCheck).commit()
		val results = broadcastResults()

		TestEnvironment.whileApiDown {
			UrlListWorker.enqueue()
			// Waits only for the first attempt, made while the API is down, and its broadcast.
			TestEnvironment.waitFor { work()!!.runAttemptCount == 1 && results.isNotEmpty() }
		}
		assertEquals(listOf(false), results)
		// ENQUEUED after the failure shows that a retry is pending rather than a final failure.
		assertEquals(WorkInfo.State.ENQUEUED, work()!!.state)
		assertEquals(lastCheck, prefs.getLong("locality_list_last_check", 0))
		assertNull(prefs.getString("locality_list_url", null))
	}
}
