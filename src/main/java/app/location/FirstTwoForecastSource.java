package app.location;

import app.widget.Result;
import app.data.api.ForecastApi;
import app.data.remote.RemoteDataSource;
import app.data.remote.ScopeHolder;
import app.geo.GridIndex;

import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwo;

import java.util.Arrays;
import java.util.Calendar;

import kotlin.coroutines.Continuation;

public final class FirstTwoForecastSource extends WeatherRequestRepeater<ForecastFirstTwo> {
    @Override // app.location.WeatherRequestRepeater
    public Object loadData(Calendar calendar, GridIndex gridIndex, Continuation<? super Result<ForecastFirstTwo>> continuation) {
        new ScopeHolder();
        ForecastApi api = ForecastApi.companion.getService();
        String year = String.valueOf(calendar.get(1));
        String month = String.format("%02d", Arrays.copyOf(new Object[]{new Integer(calendar.get(2) + 1)}, 1));
        String day = String.format("%02d", Arrays.copyOf(new Object[]{new Integer(calendar.get(5))}, 1));
        String hour = String.format("%02d", Arrays.copyOf(new Object[]{new Integer(calendar.get(11))}, 1));
        return new RemoteDataSource<ForecastFirstTwo>().processStandardCallSynchronously(api.fetchFirstTwoDays(year, month, day, hour, gridIndex.row, gridIndex.col), continuation);
    }
}
