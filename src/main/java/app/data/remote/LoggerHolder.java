package app.data.remote;

import mu.KLogger;
import mu.KotlinLogging;

/**
 * Třída drží objekt, kterému se předávají zprávy o průběhu<br>
 */
public final class LoggerHolder {
    /**
     * Created once for each holder and named after this class.
     */
    public final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());
}
