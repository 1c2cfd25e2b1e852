/*
 * Base for notifiers of T, holding a Context and a shared vibration pattern.
 */
package app.location;

import android.content.Context;

public abstract class NotifierBase<T> {
    public final Context context;
    public final long[] vibrationPattern = {0, 500, 500, 500, 500, 500, 500};

    public NotifierBase(Context context) {
        this.context = context;
    }
}
