/*
 * Starts and stops the periodic WorkManager job that refreshes the forecast widget.
 * scheduleRefresh limits itself with a timestamp kept in the default shared preferences. Unless
 * forced, it returns when less than 15 minutes have passed since the stored run. Otherwise it
 * cancels the unique work named refresh_worker_tag, stores the current time, and enqueues a new
 * 15-minute periodic request under that name. cancelRefresh removes that work, and each step is
 * logged through the nested message suppliers.
 */
package app.widget.refresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.location.WeatherTodaySource;

import cz.sysazo.chmu.basic.service.RefreshWidgetScheduler;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import mu.KLogger;
import mu.KotlinLogging;

/**
 * Schedules periodic refresh work for the forecast widget.
 */
public final class WidgetRefreshScheduler {

    /**
     * The 15-minute refresh interval in milliseconds
     */
    public static final long REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15L);

    public static final WeatherTodaySource weatherTodaySource = new WeatherTodaySource();

    /** Single-thread executor */
    public static final Executor workExecutor = Executors.newSingleThreadExecutor();

    public final KLogger eventLog = KotlinLogging.INSTANCE.logger(getClass().getName());
    /**
     * Empty constraints: the work runs with no network, charging or storage conditions.
     */
    public final Constraints workerConstraints = new Constraints.Builder().build();

    // Schedules the periodic widget refresh
    public final void scheduleRefresh(Context context, boolean forced) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Date now = new Date();

        // Defaults to 0 when no run has been stored, so the first unforced call always schedules.
        long lastRun = preferences.getLong("last_widget_work_run_time", 0L);

        // Unless forced, do nothing while the refresh interval since the last run has not passed
        if (!forced && lastRun + REFRESH_INTERVAL_MILLIS > now.getTime()) {
            eventLog.debug(SkipRefreshLog.INSTANCE);
            return;
        }

        // Cancel the existing worker
        cancelRefresh(context);

        eventLog.debug(new NewWorkerLog(forced));

        // Store the last run time; this stored time is what the next call compares against.
        preferences.edit().putLong("last_widget_work_run_time", now.getTime()).apply();

        // Build the periodic work request
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                RefreshWidgetScheduler.Companion.RefreshWidgetWorker.class,
                REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .setConstraints(workerConstraints)
                .build();
        // REPLACE swaps out any work already enqueued under this name, so only one periodic
        // refresh exists at a time.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "refresh_worker_tag",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
        eventLog.debug(EnqueuedLog.INSTANCE);
    }

    // Cancels the periodic widget refresh
    public final void cancelRefresh(Context context) {
        // The stored run time is kept, so an unforced scheduleRefresh within 15 minutes of the
        // last run is still skipped after a cancel.
        WorkManager.getInstance(context).cancelUniqueWork("refresh_worker_tag");
        eventLog.debug(CanceledLog.INSTANCE);
    }

    /** Debug log message */
    public static final class SkipRefreshLog implements Function0<Object> {

        public static final SkipRefreshLog INSTANCE = new SkipRefreshLog();

        @Override
        public final Object invoke() {
            return "RefreshWidgetWorker start - time limit is not reached, do not create new worker";
        }

    }

    public static final class NewWorkerLog implements Function0<Object> {

        public final boolean forced;

        public NewWorkerLog(boolean forced) {
            this.forced = forced;
        }

        @Override
        public final Object invoke() {
            // The forced flag is read only when the message is built.
            return "RefreshWidgetWorker start - time limit is reached, new worker will be created (forced = " + forced + ')';
        }

    }

    public static final class EnqueuedLog implements Function0<Object> {

        public static final EnqueuedLog INSTANCE = new EnqueuedLog();

        @Override
        public final Object invoke() {
            return "RefreshWidgetWorker enqueued";
        }

    }

    public static final class CanceledLog implements Function0<Object> {

        public static final CanceledLog INSTANCE = new CanceledLog();

        @Override
        public final Object invoke() {
            return "RefreshWidgetWorker canceled";
        }

    }
}
