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
 * ウィジェットのアクセス制限による定時更新を設定するクラス
 */
public final class WidgetRefreshScheduler {

    /**
     * 更新間隔の15分をミリ秒に変換
     */
    public static final long REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15L);

    public static final WeatherTodaySource logger = new WeatherTodaySource();

    /** 単一スレッドのエクゼキュータ */
    public static final Executor workExecutor = Executors.newSingleThreadExecutor();

    public final KLogger eventLog = KotlinLogging.INSTANCE.logger(getClass().getName());
    /**
     * No constraints are set, so the worker has no network or charging requirement.
     */
    public final Constraints workerConfiguration = new Constraints.Builder().build();

    //ウィジェットの制限による定時更新
    public final void scheduleRefresh(Context context, boolean forced) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Date now = new Date();

        // The default 0 means a first call always proceeds. Example: last run at 10:00 and now
        // 10:10 gives 10:15 > 10:10, so the call is skipped; at 10:15 it runs. If the clock is set
        // back before the last run, calls keep skipping until forced.
        long lastRun = preferences.getLong("last_widget_work_run_time", 0L);

        //強制でなく、前回の実行から更新間隔が経っていない場合は何もしない
        if (!forced && lastRun + REFRESH_INTERVAL_MILLIS > now.getTime()) {
            eventLog.debug(SkipRefreshLog.INSTANCE);
            return;
        }

        //既存のワーカーをキャンセル
        cancelRefresh(context);

        eventLog.debug(new ForecastPage(forced));

        //最後の実行時間を更新
        long nextRun = now.getTime();
        // This stored time is what the next call compares against.
        preferences.edit().putLong("last_widget_work_run_time", nextRun).apply();

        //定期実行のリクエストを作成
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                RefreshWidgetScheduler.Companion.RefreshWidgetWorker.class,
                REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .setConstraints(workerConfiguration)
                .build();
        // The cancel above and REPLACE here use the same unique name, so at most one periodic
        // worker exists; the two strings must stay equal. 15 minutes is the smallest period
        // WorkManager accepts for periodic work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "refresh_worker_tag",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
        eventLog.debug(EnqueuedLog.INSTANCE);
    }

    // ウィジェット定時更新のキャンセル
    public final void cancelRefresh(Context context) {
        // scheduleRefresh also calls this before re-enqueueing. The name must match the one
        // enqueued there.
        WorkManager.getInstance(context).cancelUniqueWork("refresh_worker_tag");
        eventLog.debug(CanceledLog.INSTANCE);
    }

    /** デバッグ用サポートイベントログ */
    public static final class SkipRefreshLog implements Function0<Object> {

        public static final SkipRefreshLog INSTANCE = new SkipRefreshLog();

        @Override
        public final Object invoke() {
            return "RefreshWidgetWorker start - time limit is not reached, do not create new worker";
        }

    }

    /**
     * Logs whether the run was forced; a forced run bypasses the 15-minute check.
     */
    public static final class ForecastPage implements Function0<Object> {

        public final boolean forced;

        public ForecastPage(boolean forced) {
            this.forced = forced;
        }

        @Override
        public final Object invoke() {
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
