package app.forecast.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mu.KLogger;
import mu.KotlinLogging;

/**
 * Fragment, který pravidelně obnovuje svůj obsah<br>
 */
public abstract class AutoRefreshFragment extends VisibilityAwareFragment {
    /**
     * Both times hold a quarter-hour instant in epoch millis. They start at 0, so the first
     * refresh always rebinds and reloads.
     */
    public long lastRebindTime;
    public long lastReloadTime;
    public ScheduledFuture<?> refreshTask;
    public Map<Integer, View> viewCache;
    public final KLogger refreshLogger = KotlinLogging.INSTANCE.logger(getClass().getName());
    public final ScheduledExecutorService scheduler;

    /**
     * One hour in milliseconds: 60 * 60 * 1000.
     */
    private static final long ONE_HOUR_MILLIS = 3600000L; // 1 hour

    public AutoRefreshFragment() {
        super();
        viewCache = new LinkedHashMap<>();
        // There is a single thread, so scheduled tasks never overlap. The task only posts work to
        // the main thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public static final void postRefresh(AutoRefreshFragment fragment) {
        // The refresh runs on the main looper because the scheduler thread is not the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> runRefresh(fragment));
    }

    public static final void runRefresh(AutoRefreshFragment fragment) {
        fragment.refresh();
        // The task that posted this refresh has run, so the next one is planned for the next hour.
        fragment.refreshTask = null;
        fragment.scheduleNextRefresh();
    }

    /**
     * Metoda vrací objekt, kterému se předávají zprávy o průběhu<br>
     */
    public KLogger getRefreshLogger() {
        return refreshLogger;
    }

    /**
     * Metoda slouží k vyvolání procedury obnovení<br>
     */
    public void refresh() {
        // Zaokrouhlit aktuální čas dolů na celou čtvrthodinu
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        // Integer division floors the time to the quarter hour, so 10:47:31 becomes 10:45:00.000.
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) / 15 * 15);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long timeInMillis = now.getTimeInMillis();
        getRefreshLogger().debug(() -> {
            StringBuilder builder = new StringBuilder().append(getClass().getSimpleName())
                    .append(".refresh()\ntitle = ").append(getTitle()).append("\nnow (local) = ");
            Date time = now.getTime();
            String nowText;
            if (time != null) {
                nowText = new SimpleDateFormat("d.M.yyyy H:mm", new Locale("cs", "CZ")).format(time);
            } else {
                nowText = "";
            }
            builder.append(nowText).append("\nlastRebindTime (UTC) = ");
            String rebindText = new SimpleDateFormat("d.M.yyyy H:mm", new Locale("cs", "CZ"))
                    .format(new Date(lastRebindTime));
            builder.append(rebindText).append("\nlastReloadTime (UTC) = ");
            String reloadText = new SimpleDateFormat("d.M.yyyy H:mm", new Locale("cs", "CZ"))
                    .format(new Date(lastReloadTime));
            return builder.append(reloadText).append("\ncanRefresh = ").append(canRefresh())
                    .append("\nhasError = ").append(hasError()).toString();
        });

        if (canRefresh()) {
            // The && binds tighter than the ||. Rebind happens at the full hour if not yet done
            // for it, when an hour has passed since the last rebind, or after an error. With the
            // last rebind at 10:45, 11:00 rebinds and 11:15 does not.
            if (now.get(Calendar.MINUTE) == 0 && timeInMillis > lastRebindTime
                    || timeInMillis - lastRebindTime >= ONE_HOUR_MILLIS || hasError()) {
                getRefreshLogger().debug(() -> getClass().getSimpleName() + ".refresh() - call rebind\ntitle = " + getTitle());
                rebind(now);
                // The time is stored only after rebind returns, so if rebind throws, the next
                // refresh tries again.
                lastRebindTime = timeInMillis;
            }
            // Reload happens at most once per quarter hour unless there is an error. Refreshes at
            // 10:46 and 10:58 both floor to 10:45, so the second one skips the reload.
            if (timeInMillis > lastReloadTime || hasError()) {
                getRefreshLogger().debug(() -> getClass().getSimpleName() + ".refresh() - call reload\ntitle = " + getTitle());
                reload();
                lastReloadTime = timeInMillis;
            }
        }
    }

    /**
     * Metoda naplánuje další obnovení na začátek příští hodiny<br>
     */
    public final void scheduleNextRefresh() {
        // Scheduling happens only while resumed, and a pending task that is not yet done blocks a
        // new one.
        if (resumed) {
            ScheduledFuture<?> task = this.refreshTask;
            if (task != null) {
                if (!task.isDone()) {
                    return;
                }
            }
            Runnable runnable = () -> postRefresh(this);
            // The next run is five seconds past the next full hour. At 10:47:20 it is 11:00:05, a
            // delay of 765 s.
            Calendar next = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
            long timeInMillis = next.getTimeInMillis();
            long second = 1000;
            long nowSeconds = timeInMillis / second;
            next.add(Calendar.HOUR_OF_DAY, 1);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 5);
            this.refreshTask = this.scheduler.schedule(runnable, next.getTimeInMillis() / second - nowSeconds,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public void onReady() {
        // resumed must be set before scheduleNextRefresh, which does nothing otherwise.
        resumed = true;
        refresh();
        scheduleNextRefresh();
    }

    @Override
    public void onReset() {
        // cancel(false) lets a task that is already running finish.
        resumed = false;
        ScheduledFuture<?> task = this.refreshTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes only after onReady has set resumed.
        if (resumed) {
            refresh();
            scheduleNextRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled task counts as done, so scheduleNextRefresh can create a new one later.
        ScheduledFuture<?> task = this.refreshTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A posted refresh that runs after this plans nothing on the stopped scheduler.
        resumed = false;
        scheduler.shutdownNow();
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Metoda vrací příznak, zda může dojít k aktualizaci<br>
     * @return Logická hodnota (true, false)<br>
     */
    public abstract boolean canRefresh();

    /**
     * Metoda vrací název aktuální volby<br>
     * @return Řetězec<br>
     */
    public abstract String getTitle();

    /**
     * Metoda vrací příznak, zda došlo k chybě, která znemožňuje pracovat<br>
     * @return Logická hodnota (true, false)<br>
     */
    public abstract boolean hasError();

    /**
     * Metoda slouží k obnovení, tedy k opětovnému nastavení parametrů a načtení dat z trvalého úložiště<br>
     * @param now Objekt kalendáře s aktuálním časem zaokrouhleným na čtvrthodinu<br>
     */
    public abstract void rebind(Calendar now);

    /**
     * Metoda slouží k opětovnému vytažení dat ze sítě<br>
     */
    public abstract void reload();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
