package app.data.remote;

import mu.KotlinLogging;

public final class LifecycleBinder {

    /**
     * Creates a logger named after this class; the logger is not kept.
     */
    public LifecycleBinder() {
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }
}
