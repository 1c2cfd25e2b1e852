/*
 * Reads the time of the last locality-list check from the default shared preferences;
 * getLastCheckTime returns 0 when the key has never been written.
 */
package app.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class LocalityPrefs {
    public final SharedPreferences prefs;

    public LocalityPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final long getLastCheckTime() {
        return prefs.getLong("locality_list_last_check", 0);
    }
}
