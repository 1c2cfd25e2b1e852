package app.forecast.view;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * String array adapter
 */
public final class StringArrayAdapter extends ArrayAdapter<String> {
    /**
     * ArrayAdapter wraps items as a fixed-size list, so add() and remove() on this adapter throw.
     */
    public StringArrayAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }
}
