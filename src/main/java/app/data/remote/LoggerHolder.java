package app.data.remote;

import mu.KLogger;
import mu.KotlinLogging;

/**
 * Třída drží objekt, kterému se předávají zprávy o průběhu<br>
 */
public final class ScopeHolder {
    /**
     * Created once for each holder, with this holder passed to S.
     */
    public final KLogger scope = KotlinLogging.INSTANCE.logger(getClass().getName());
}
