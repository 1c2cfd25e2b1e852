package app.data.remote;

import mu.KotlinLogging;

public final class LifecycleBinder {

    /**
     * Creates the logger named after this class, and the result is not kept.
     */
    public LifecycleBinder() {
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }
}
