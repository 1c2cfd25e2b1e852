package app.location;

import cz.sysazo.chmu.basic.data.entity.WeatherToday;
import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

import kotlin.Pair;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Helpers for picking forecast items by wall-clock time in the Europe/Prague zone.
 */
public final class ForecastKt {
    /**
     * Returns null only for an empty list; when no item matches the current hour, it returns the
     * first item.
     */
    public static final WeatherTodayHourItem currentHourItem(List<WeatherTodayHourItem> list) {
        int indexOfCurrentHour = indexOfCurrentHour(list);
        if (indexOfCurrentHour < list.size()) {
            return list.get(indexOfCurrentHour);
        }
        return null;
    }

    /**
     * Truncates "now" to the whole hour in Prague time and needs an exact millisecond match. It
     * returns 0 both for a match on the first item and for no match.
     */
    public static final int indexOfCurrentHour(List<WeatherTodayHourItem> list) {
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Prague");
        Calendar instance = Calendar.getInstance(timeZone);
        instance.set(12, 0);
        instance.set(13, 0);
        instance.set(14, 0);
        int index = 0;
        for (WeatherTodayHourItem weatherTodayHourItem : list) {
            int nextIndex = index + 1;
            if (weatherTodayHourItem.time.getTime() == instance.getTimeInMillis()) {
                return index;
            }
            index = nextIndex;
        }
        return 0;
    }

    /**
     * Returns (earlier, later) between 05:00 and 16:59, and (later, earlier) otherwise. Either
     * side may be null.
     */
    public static final Pair<WeatherTodayHourItem, WeatherTodayHourItem> getSurroundingHours(WeatherToday weatherToday) {
        if (weatherToday.summaryForecast == null || weatherToday.summaryForecast.isEmpty()) {
            return new Pair<>(null, null);
        }
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Prague");
        Calendar instance = Calendar.getInstance(timeZone);
        int hour = instance.get(11);
        // The hour alone moves forward here and minutes stay, so 07:30 looks up against 09:30.
        // With items at 06:00 and 12:00 that gives (06:00, 12:00).
        boolean earlyMorning = 5 <= hour && hour < 9;
        boolean evening = 17 <= hour && hour < 21;
        if (earlyMorning) {
            instance.set(11, 9);
        } else {
            if (evening) {
                instance.set(11, 21);
            }
        }
        // Taken from the original hour, so an early-morning time that was moved to 09:xx still
        // counts as daytime.
        boolean daytime = 5 <= hour && hour < 17;
        List<WeatherTodayHourItem> list = weatherToday.summaryForecast;
        int size = list.size();
        // Walk backwards to the last item before the reference time
        while (-1 < --size) {
            if (instance.getTimeInMillis() > list.get(size).time.getTime()) {
                int next = size + 1;
                // The later item is null when the match is the last in the list.
                WeatherTodayHourItem weatherTodayHourItem = list.size() > next ? list.get(next) : null;
                if (daytime) {
                    return new Pair<>(list.get(size), weatherTodayHourItem);
                }
                return new Pair<>(weatherTodayHourItem, list.get(size));
            }
        }
        return new Pair<>(null, null);
    }
}
