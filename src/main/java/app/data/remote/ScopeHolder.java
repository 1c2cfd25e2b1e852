package app.data.remote;

import static b.a.a.a.v0.m.o1.c.S;

/**
 * Třída drží objekt, kterému se předávají zprávy o průběhu<br>
 */
public final class ScopeHolder implements k.a {
    /**
     * Created once for each holder, with this holder passed to S.
     */
    public final k.b_2 scope = S(this);
}
