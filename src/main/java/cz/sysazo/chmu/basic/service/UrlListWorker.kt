/*
 * Background job that keeps the local locality table in step with the list the server publishes.
 * It fetches the URL lists and downloads the locality list only when its URL differs from the one
 * stored after the last successful save. It then fills the normalized name fields and saves the
 * list through LocalityRepository. Each outcome is sent as a local broadcast with a
 * localities_result boolean, and failures return retry so that WorkManager runs the job again.
 * enqueue schedules it as unique work that needs a network connection.
 */
package cz.sysazo.chmu.basic.service

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import cz.sysazo.chmu.App
import cz.sysazo.chmu.basic.data.entity.LocalityList
import cz.sysazo.chmu.basic.data.entity.UrlLists

import app.data.api.ForecastApi
import app.data.locality.LocalityRepository
import app.data.remote.RemoteDataSource
import app.data.prefs.LocalityPrefs
import app.core.common.util.normalize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mu.KLoggable
import mu.KLogger

import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class UrlListWorker(context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams), KLoggable {

    override val logger: KLogger = logger()

    private val prefs = LocalityPrefs(context)

    override suspend fun doWork(): Result {
        logger.info { "URL LIST WORKER" }

        // Kept so that every failure path can restore the last-check time, as if this attempt had
        // not happened.
        val lastCheck = prefs.getLastCheckTime()

        // Written before the network calls. Only the success paths leave this value in place.
        prefs.prefs.edit().putLong("locality_list_last_check", Date().time).apply()

        when (val result = RemoteDataSource<UrlLists>().processStandardCallSynchronously(ForecastApi.companion.getService().fetchUrlLists())) {
            is app.widget.Result.Success -> {
                val url = result.value.lists?.locality
                if (url != null) {
                    // The URL matches the last saved list, so nothing has changed and nothing is
                    // downloaded.
                    if (url == prefs.prefs.getString("locality_list_url", null)) {
                        broadcastSuccess()
                        return Result.success()
                    }

                    logger.info { "Locality list url: $url" }
                    when (val localityListResult = RemoteDataSource<LocalityList>().processStandardCallSynchronously(ForecastApi.companion.getService().fetchLocalityList(url))) {
                        is app.widget.Result.Success -> {
                            val localityList = localityListResult.value.list
                            if (localityList != null) {

                                val localityRepository = LocalityRepository(applicationContext, Executors.newSingleThreadExecutor())
                                // Normalized names feed the full-text search table
                                localityList.forEach {
                                    it.nameNorm = it.name.normalize()
                                    // villageNorm is left as it was when village is null.
                                    it.village?.let { village -> it.villageNorm = village.normalize() }
                                }

                                // The save runs on the IO dispatcher, and its boolean result
                                // decides whether the URL is stored.
                                val saved = withContext(Dispatchers.IO) {
                                    localityRepository.saveLocalityList(localityList)
                                }
                                if (saved) {
                                    // The URL is stored only after a successful save, so after a
                                    // failed save the list is downloaded again on the next run.
                                    prefs.prefs.edit().putString("locality_list_url", url).apply()
                                    broadcastSuccess()
                                    return Result.success()
                                } else {
                                    prefs.prefs.edit().putLong("locality_list_last_check", lastCheck).apply()
                                    return onFailure()
                                }
                            } else {
                                // A response without a list counts as success but stores no URL,
                                // so the next run fetches it again.
                                broadcastSuccess()
                                return Result.success()
                            }
                        }
                        else -> {
                            prefs.prefs.edit().putLong("locality_list_last_check", lastCheck).apply()
                            return onFailure()
                        }
                    }
                } else {
                    prefs.prefs.edit().putLong("locality_list_last_check", lastCheck).apply()
                    return onFailure()
                }
            }
            else -> {
                prefs.prefs.edit().putLong("locality_list_last_check", lastCheck).apply()
                return onFailure()
            }
        }
    }

    /**
     * Sends the failure on the same action that broadcastSuccess uses and asks for a retry. With
     * the linear 60 s backoff set in enqueue, the waits grow to 60 s, 120 s, 180 s and so on.
     */
    private fun onFailure(): Result {
        val localIntent = Intent("cz.sysazo.chmu.basic.data.source.LocalityRepository")
        localIntent.putExtra("localities_result", false)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
        return Result.retry()
    }

    fun broadcastSuccess(){
        val localIntent = Intent("cz.sysazo.chmu.basic.data.source.LocalityRepository")
        localIntent.putExtra("localities_result", true)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
    }

    companion object {
        /**
         * Because of KEEP, a call made while work named WORK_NAME_URL_LIST is still pending or
         * running is ignored instead of queuing a second download.
         */
        fun enqueue() {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val urlWorkRequest = OneTimeWorkRequestBuilder<UrlListWorker>()
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                            60L, TimeUnit.SECONDS)
                    .build()

            WorkManager.getInstance(App.appContext)
                    .beginUniqueWork("WORK_NAME_URL_LIST", ExistingWorkPolicy.KEEP, urlWorkRequest)
                    .enqueue()
        }
    }
}
