package app.forecast.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import kotlin.jvm.internal.Intrinsics;

/**
 * String array adapter
 */
public final class StringArrayAdapter extends ArrayAdapter<String> {
    /**
     * ArrayAdapter wraps strArr as a fixed-size list, so add() and remove() on this adapter throw.
     */
    public StringArrayAdapter(Context context, int i, String[] strArr) {
        super(context, i, strArr);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(strArr, "items");
    }
}
