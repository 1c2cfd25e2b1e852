/*
 * Loads data for forecast runs on a 6-hour grid. When a run is probably not published yet, or its
 * load fails with 404, 504 or while offline, it steps back one run at a time. Subclasses implement
 * loadData, which runs on the IO dispatcher. callSynchronouslyOnIo aligns the time to a run start
 * and then calls callSynchronously with nextRunAsFirst true. The caller's Calendar is changed in
 * place, so afterwards it holds the run the last attempt used.
 */
package app.location

import app.geo.ErrorCodeException
import app.geo.GridIndex
import app.widget.Result
import cz.sysazo.chmu.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLoggable
import mu.KLogger
import java.util.Calendar
import java.util.TimeZone

abstract class WeatherRequestRepeater<T> : KLoggable {

    override val logger: KLogger = logger()

    /**
     * Rounds down in the calendar's own time zone, so 14:37:12 becomes 12:00:00.000, before
     * starting the run lookup.
     */
    suspend fun callSynchronouslyOnIo(
        requestDateTime: Calendar,
        areaIndex: GridIndex,
        title: String?
    ): Result<T> = withContext(Dispatchers.Main) {

        // zaokrouhlujeme datum dolu na beh (po 6 hodinach)
        requestDateTime[Calendar.HOUR_OF_DAY] = (requestDateTime[Calendar.HOUR_OF_DAY] / 6) * 6
        requestDateTime[Calendar.MINUTE] = 0
        requestDateTime[Calendar.SECOND] = 0
        requestDateTime[Calendar.MILLISECOND] = 0

        callSynchronously(requestDateTime, areaIndex, true, title)
    }

    suspend fun callSynchronously(requestDateTime: Calendar, areaIndex: GridIndex, nextRunAsFirst: Boolean, title: String?): Result<T> {
        logger.debug {
            "${javaClass.simpleName}.callSynchronously()" +
                    "\ntitle = $title" +
                    "\nareaIndex (now) = $areaIndex" +
                    "\nthis.areaIndex (prev) = $areaIndex" +
                    "\nrequestDateTime (now) = ${requestDateTime.time}" +
                    "\n"
        }

        // A run counts as published 3h30m after its time, compared as instants. At 10:00 UTC the
        // cutoff is 06:30, so a 06:00 run is loaded, while a 12:00 request steps back to 06:00.
        if (nextRunAsFirst) {
            // beh se bere jako dostupny nejdrive 3 hodiny a 30 minut po svem case
            val nowUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            nowUtc.add(Calendar.MINUTE, -30)
            nowUtc.add(Calendar.HOUR_OF_DAY, -3)
            if (nowUtc < requestDateTime) {
                logger.debug {
                    "${javaClass.simpleName}.callSynchronously()" +
                            "\ntitle = $title" +
                            "\njeste je brzo na tento beh, vyvolame predchozi, jakoby to byl aktualni"
                }
                requestDateTime.add(Calendar.HOUR_OF_DAY, -6) // o beh zpet
                // Each step goes back 6 hours, so the time soon falls before the cutoff and the
                // recursion stops.
                return callSynchronously(requestDateTime, areaIndex, true, title)
            }
        }

        logger.debug {
            "${javaClass.simpleName}.callSynchronously()" +
                    "\ntitle = $title" +
                    "\nloadData na beh, isFirst = $nextRunAsFirst" +
                    "\nrequestDateTime = ${requestDateTime.time}"
        }

        val result = withContext(Dispatchers.IO) {
            loadData(requestDateTime, areaIndex)
        }

        if (result is Result.Success) {
            return result
        }

        // Any failure whose throwable is not an ErrorCodeException gives null here, so it is
        // returned without a retry.
        val error = (result as Result.Failure).throwable as? ErrorCodeException

        if (nextRunAsFirst && error != null) {
            val code = error.code
            if (code == 404 || code == 504 || !App.isOnline()) {
                val utcNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // dalsi beh je opet prvni, pokud neni starsi nez 270 minut
                val nextIsFirst = ((utcNow.timeInMillis - requestDateTime.timeInMillis) / 60000).toInt() <= 270
                logger.debug {
                    "${javaClass.simpleName}.callSynchronously()" +
                            "\ntitle = $title" +
                            "\nerror.code = ${error.code}" +
                            "\noffline = ${!App.isOnline()}" +
                            "\nvraci 404, 504 nebo je offline, oznaceno jako prvni pokus, vyvolame dalsi - nextRunAsFirst = $nextRunAsFirst"
                }
                requestDateTime.add(Calendar.HOUR_OF_DAY, -6) // o beh zpet
                // The age is measured before stepping back. For a 06:00 run at 10:00 UTC it is 240
                // minutes, so the 00:00 run keeps the fallback. At 11:00 it is 300, so 00:00 is
                // tried only once.
                return callSynchronously(requestDateTime, areaIndex, nextIsFirst, title)
            }
        }

        logger.debug {
            "${javaClass.simpleName}.callSynchronously()" +
                    "\ntitle = $title" +
                    "\noffline = ${!App.isOnline()}" +
                    "\nerror - (404, 504 nebo je offline, ale uz nejaky dalsi pokus) nebo jina chyba, koncime s chybou"
        }

        // This is the original Failure, or the failure of the last run tried in the recursion.
        return result
    }

    abstract suspend fun loadData(requestDateTime: Calendar, areaIndex: GridIndex): Result<T>
}
