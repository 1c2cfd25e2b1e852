package app.forecast.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import b.w.c.j_2;

/**
 * String array adapter
 */
public final class StringArrayAdapter extends ArrayAdapter<String> {
    /**
     * ArrayAdapter wraps strArr as a fixed-size list, so add() and remove() on this adapter throw.
     */
    public StringArrayAdapter(Context context, int i, String[] strArr) {
        super(context, i, strArr);
        j_2.e(context, "context");
        j_2.e(strArr, "items");
    }
}
