/*
 * Picks hourly forecast items relative to the present moment in Prague time. indexOfCurrentHour
 * looks for the item stamped exactly at the current whole hour, and currentHourItem returns that
 * item. getSurroundingHours uses the time of day to choose a reference time, then returns the
 * items just before and just after it. During the day the earlier item comes first; in the evening
 * and at night, the later item comes first.
 */
package app.location;

import cz.sysazo.chmu.basic.data.entity.WeatherToday;
import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

import kotlin.Pair;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class ForecastKt {
    /**
     * On an empty list the index is 0, which is not below the size, so null is returned.
     * Otherwise, a missing hour falls back to the first item.
     */
    public static final WeatherTodayHourItem currentHourItem(List<WeatherTodayHourItem> list) {
        int indexOfCurrentHour = indexOfCurrentHour(list);
        if (indexOfCurrentHour < list.size()) {
            return list.get(indexOfCurrentHour);
        }
        return null;
    }

    public static final int indexOfCurrentHour(List<WeatherTodayHourItem> list) {
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Prague");
        Calendar now = Calendar.getInstance(timeZone);
        // The current time is cut down to the whole hour so that it can equal an item's timestamp
        // exactly.
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        int index = 0;
        for (WeatherTodayHourItem item : list) {
            if (item.time.getTime() == now.getTimeInMillis()) {
                return index;
            }
            index++;
        }
        // When no item matches, 0 is returned, just as for a match on the first item.
        return 0;
    }

    /**
     * Returns a pair of nulls when there is no summary, or when every item is at or after the
     * reference time.
     */
    public static final Pair<WeatherTodayHourItem, WeatherTodayHourItem> getSurroundingHours(WeatherToday weatherToday) {
        if (weatherToday.summaryForecast == null || weatherToday.summaryForecast.isEmpty()) {
            return new Pair<>(null, null);
        }
        TimeZone timeZone = TimeZone.getTimeZone("Europe/Prague");
        Calendar reference = Calendar.getInstance(timeZone);
        int hour = reference.get(Calendar.HOUR_OF_DAY);
        // From 5 to 8 o'clock the reference moves to 9 o'clock; from 17 to 20 it moves to 21. The
        // minutes and seconds of now are kept.
        boolean earlyMorning = 5 <= hour && hour < 9;
        boolean evening = 17 <= hour && hour < 21;
        if (earlyMorning) {
            reference.set(Calendar.HOUR_OF_DAY, 9);
        } else {
            if (evening) {
                reference.set(Calendar.HOUR_OF_DAY, 21);
            }
        }
        // For example, at 7:30 the reference is 9:30 and daytime is true, so the result is the
        // last item before 9:30 followed by the next item. At 18:00 the order is reversed.
        boolean daytime = 5 <= hour && hour < 17;
        List<WeatherTodayHourItem> list = weatherToday.summaryForecast;
        int size = list.size();
        // Walk backwards to the last item before the reference time
        while (-1 < --size) {
            if (reference.getTimeInMillis() > list.get(size).time.getTime()) {
                int nextIndex = size + 1;
                WeatherTodayHourItem nextItem = list.size() > nextIndex ? list.get(nextIndex) : null;
                // nextItem is null when the found item is the last one in the list.
                if (daytime) {
                    return new Pair<>(list.get(size), nextItem);
                }
                return new Pair<>(nextItem, list.get(size));
            }
        }
        return new Pair<>(null, null);
    }
}
