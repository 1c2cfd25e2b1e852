package app.data.remote;

import static b.a.a.a.v0.m.o1.c.S;

public final class LifecycleBinder implements k.a {

    /**
     * Passes this object to S, and the result is not kept.
     */
    public LifecycleBinder() {
        S(this);
    }
}
