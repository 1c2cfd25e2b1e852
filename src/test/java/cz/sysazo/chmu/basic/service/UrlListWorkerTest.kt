package cz.sysazo.chmu.basic.service

import android.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cz.sysazo.chmu.TestEnvironment
import cz.sysazo.chmu.basic.activity.DrawerActivity
import cz.sysazo.chmu.basic.data.source.local.AppDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UrlListWorkerTest {

	private val app = RuntimeEnvironment.getApplication()
	private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

	@Before
	fun setUp() = TestEnvironment.start()

	private fun workState(): WorkInfo.State? =
		WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORK_NAME_URL_LIST").get().firstOrNull()?.state

	private fun standInList(): Pair<String, Int> {
		val lists = JSONObject(URL(TestEnvironment.apiUrl + "static/data/ciselniky/v1.json").readText())
		val listUrl = lists.getJSONObject("ciselniky").getString("lokality")
		return listUrl to JSONObject(URL(listUrl).readText()).getJSONArray("lokality").length()
	}

	private fun query(sql: String, vararg args: Any): List<String> =
		AppDatabase.getInstance(app).openHelper.readableDatabase.query(sql, args).use { c ->
			generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
		}

	@Test
	fun drawerStartDownloadsAndStoresLocalityList() {
		org.robolectric.shadows.ShadowLog.stream = System.out
		Robolectric.buildActivity(DrawerActivity::class.java).setup()
		Thread.sleep(3000)
		org.robolectric.shadows.ShadowLooper.idleMainLooper()
		println("DBG state " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("WORK_NAME_URL_LIST").get())
		val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
		println("DBG net " + cm.activeNetwork + " " + cm.activeNetworkInfo + " caps " + cm.getNetworkCapabilities(cm.activeNetwork))
		TestEnvironment.waitFor { workState() == WorkInfo.State.SUCCEEDED }

		val (listUrl, count) = standInList()
		assertEquals(listUrl, prefs.getString("locality_list_url", null))
		assertEquals(count.toString(), query("SELECT COUNT(*) FROM locality").single())
		// names normalized and the full-text index rebuilt over them
		assertEquals(listOf("Cihost"), query("SELECT name_norm FROM locality WHERE name = ?", "Číhošť"))
		assertEquals(listOf("Číhošť"), query("SELECT name FROM locality WHERE id IN (SELECT docid FROM fts_locality WHERE fts_locality MATCH ?)", "cihost"))
	}
}
