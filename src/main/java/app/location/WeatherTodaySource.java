/*
 * Requests today's weather for one grid cell. The request uses the calendar's year, month, day and
 * hour, and the cell's row and column. Like the first-two-days source, it passes the call to
 * RemoteDataSource, which yields a Result through the coroutine continuation.
 */
package app.location;

import app.widget.Result;
import app.data.api.ForecastApi;
import app.data.remote.LifecycleBinder;
import app.data.remote.RemoteDataSource;
import app.geo.GridIndex;

import cz.sysazo.chmu.basic.data.entity.WeatherToday;

import java.util.Calendar;

import kotlin.coroutines.Continuation;

public final class WeatherTodaySource extends WeatherRequestRepeater<WeatherToday> {
    @Override
    public Object loadData(Calendar calendar, GridIndex gridIndex, Continuation<? super Result<WeatherToday>> continuation) {
        new LifecycleBinder();
        ForecastApi api = ForecastApi.companion.getService();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // The month is shifted from zero-based to one-based and padded, so December (11) becomes
        // "12".
        String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        // The day and hour are padded the same way; for example, day 5 is sent as "05".
        return new RemoteDataSource<WeatherToday>().processStandardCallSynchronously(api.fetchWeatherToday(year, month, day, hour, gridIndex.row, gridIndex.col), continuation);
    }
}
