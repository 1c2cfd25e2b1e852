/*
 * Wraps a forecast call as a lazy log message that ForecastCallback logs at debug level on
 * failure. When invoked, it yields the URL of the call's request, or null if there is no request.
 */
package app.data.remote;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Request;

import retrofit2.Call;

/**
 * Třída slouží k zachycení HTTP požadavku<br>
 * @param call Požadavek<br>
 */
public final class RequestCapture extends Lambda<Object> implements Function0<Object> {
    public final Call<ForecastNextFour> call;

    public RequestCapture(Call<ForecastNextFour> call) {
        super(0);
        this.call = call;
    }

    @Override
    public final Object invoke() {
        Request request = call.request();
        return request != null ? request.url() : null;
    }
}
