package app.data.locality;

import app.data.api.ForecastApi;
import app.data.remote.ForecastCallback;
import app.data.remote.LoggerHolder;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Fetches the next-four-days bulletin for the six-day forecast.
 */
public final class LocalityRepositoryHelper {

    /**
     * Enqueues the bulletin request; the callback hands the body to onSuccess, or an error to
     * onFailure.
     */
    public final void fetchNextFourDays(Function1<? super ForecastNextFour, Unit> onSuccess,
            Function1<? super Throwable, Unit> onFailure) {
        ForecastApi.companion.getService().fetchNextFourDays()
                .enqueue(new ForecastCallback(new LoggerHolder(), onFailure, onSuccess));
    }
}
