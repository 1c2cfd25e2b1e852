package app.data.remote;

import mu.KotlinLogging;

public final class LifecycleBinder {

    /**
     * Passes this object to S, and the result is not kept.
     */
    public LifecycleBinder() {
        KotlinLogging.INSTANCE.logger(getClass().getName());
    }
}
