/*
 * Stores per-widget display state in the default shared preferences, one key set per app widget,
 * each key ending in the widget id. saveWidgetItem writes the locality id, code, name, grid column
 * and row, three temperatures, icon, night flag, theme and warning; loadWidgetItem reads the same
 * keys back into a ForecastWidgetItem. Null locality fields are saved as -1, matching the -1
 * default used when a key is missing.
 */
package app.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.widget.ForecastWidgetItem;

import kotlin.jvm.internal.Intrinsics;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

public final class WidgetPrefs {
    public final SharedPreferences prefs;

    public WidgetPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final ForecastWidgetItem loadWidgetItem(int appWidgetId) {
        // For a widget id never saved, every int comes back -1, both booleans false and the name
        // null.
        int localityId = prefs.getInt("locality_id_widget_" + appWidgetId, -1);
        int localityOrpId = prefs.getInt("locality_orp_widget_" + appWidgetId, -1);
        String localityName = prefs.getString("locality_name_widget_" + appWidgetId, null);

        int colIndexValue = prefs.getInt("locality_col_index_" + appWidgetId, -1);
        int rowIndexValue = prefs.getInt("locality_row_index_" + appWidgetId, -1);

        // Only the persisted locality values are passed; all other constructor arguments are null,
        // so those fields are not restored.
        LocalityItem localityItem = new LocalityItem(localityId, null, localityName, null, rowIndexValue,
                colIndexValue, localityOrpId, null, null, null);

        int temperatureNow = prefs.getInt("temperature_now_widget_" + appWidgetId, -1);
        int temperatureFirst = prefs.getInt("temperature_first_widget_" + appWidgetId, -1);
        int temperatureSecond = prefs.getInt("temperature_second_widget_" + appWidgetId, -1);

        int weatherIcon = prefs.getInt("weather_icon_" + appWidgetId, -1);
        boolean isNight = prefs.getBoolean("is_night_" + appWidgetId, false);

        boolean darkTheme = prefs.getBoolean("dark_theme_widget_" + appWidgetId, false);
        int warning = prefs.getInt("warning_" + appWidgetId, -1);

        return new ForecastWidgetItem(localityItem, temperatureNow, temperatureFirst, temperatureSecond,
                weatherIcon, isNight, darkTheme, warning);
    }

    /**
     * Key strings must match loadWidgetItem exactly; renaming one here makes existing widgets load
     * the default instead.
     */
    public final void saveWidgetItem(int appWidgetId, ForecastWidgetItem forecastWidgetItem) {
        Intrinsics.checkNotNullParameter(forecastWidgetItem, "forecastWidgetItem");
        SharedPreferences.Editor editor = prefs.edit();
        String key = "locality_id_widget_" + appWidgetId;
        int idValue;
        // The nullable Integer is checked before unboxing; null is written as -1, the same value
        // load returns for a missing key.
        if (forecastWidgetItem.localityItem.id != null) {
            idValue = forecastWidgetItem.localityItem.id;
        } else {
            idValue = -1;
        }

        editor.putInt(key, idValue);
        key = "locality_orp_widget_" + appWidgetId;
        int orpCodeValue;
        // csuCode is written under the orp key, which loadWidgetItem reads back as the locality's
        // ORP value.
        if (forecastWidgetItem.localityItem.csuCode != null) {
            orpCodeValue = forecastWidgetItem.localityItem.csuCode;
        } else {
            orpCodeValue = -1;
        }

        editor.putInt(key, orpCodeValue);
        // A null name here removes the key, and load then returns its null default.
        editor.putString("locality_name_widget_" + appWidgetId, forecastWidgetItem.localityItem.name);

        key = "locality_col_index_" + appWidgetId;
        int colIndexValue;
        if (forecastWidgetItem.localityItem.colIndex != null) {
            colIndexValue = forecastWidgetItem.localityItem.colIndex;
        } else {
            colIndexValue = -1;
        }
        editor.putInt(key, colIndexValue);

        key = "locality_row_index_" + appWidgetId;
        int rowIndexValue;
        if (forecastWidgetItem.localityItem.rowIndex != null) {
            rowIndexValue = forecastWidgetItem.localityItem.rowIndex;
        } else {
            rowIndexValue = -1;
        }
        editor.putInt(key, rowIndexValue);

        // These fields are primitives and are written without a null check.
        editor.putInt("temperature_now_widget_" + appWidgetId, forecastWidgetItem.temperatureNow);
        editor.putInt("temperature_first_widget_" + appWidgetId, forecastWidgetItem.temperatureFirst);
        editor.putInt("temperature_second_widget_" + appWidgetId, forecastWidgetItem.temperatureSecond);

        editor.putInt("weather_icon_" + appWidgetId, forecastWidgetItem.weatherIcon);
        editor.putBoolean("is_night_" + appWidgetId, forecastWidgetItem.isNight);

        editor.putBoolean("dark_theme_widget_" + appWidgetId, forecastWidgetItem.darkTheme);
        editor.putInt("warning_" + appWidgetId, forecastWidgetItem.warning);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadWidgetItem already sees these values.
        editor.apply();
    }
}
