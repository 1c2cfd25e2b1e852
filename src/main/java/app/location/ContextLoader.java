package app.location;

import android.content.Context;

import app.location3.NotifierBase;

import g.b.c.x.p0;

/**
 * Adds nothing beyond passing the context to NotifierBase.
 */
public final class ContextLoader extends NotifierBase<p0> {
    public ContextLoader(Context context) {
        super(context);
    }
}
