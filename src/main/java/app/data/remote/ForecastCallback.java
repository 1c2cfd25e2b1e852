package app.data.remote;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import app.geo.ErrorCodeException;
import app.network.RetrofitClient;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback pro zpracování výsledků HTTP dotazu<br>
 * @param loggerHolder Objekt, kterému se předávají zprávy o průběhu<br>
 * @param failureAction Akce, která se má spustit při neúspěchu HTTP dotazu<br>
 * @param successAction Akce, která se má spustit při úspěchu HTTP dotazu<br>
 */
public final class ForecastCallback implements Callback<ForecastNextFour> {
    public final LoggerHolder loggerHolder;
    public final Function1<Throwable, Unit> failureAction;
    public final Function1<ForecastNextFour, Unit> successAction;

    @SuppressWarnings("unchecked")
    public ForecastCallback(LoggerHolder loggerHolder, Function1<? super Throwable, Unit> failureAction,
            Function1<? super ForecastNextFour, Unit> successAction) {
        this.loggerHolder = loggerHolder;
        this.failureAction = (Function1<Throwable, Unit>) failureAction;
        this.successAction = (Function1<ForecastNextFour, Unit>) successAction;
    }

    @Override
    public void onResponse(Call<ForecastNextFour> call, Response<ForecastNextFour> response) {
        RetrofitClient.logExchange(call, response);
        if (response.isSuccessful()) {
            ForecastNextFour body = response.body();
            if (body != null) {
                successAction.invoke(body);
                return;
            }
        }
        loggerHolder.logger.error(EmptyBodyMessage.INSTANCE);
        okhttp3.Response rawResponse = response.raw();
        int code = rawResponse.code();
        String message = rawResponse.message();
        ResponseBody errorBody = response.errorBody();
        // When there is no error body, the exception gets null text.
        // An error body that cannot be read gives null text too.
        String errorText = null;
        try {
            errorText = errorBody != null ? errorBody.string() : null;
        } catch (IOException ignored) {
        }
        failureAction.invoke(new ErrorCodeException(code, message, errorText));
    }

    @Override
    public void onFailure(Call<ForecastNextFour> call, Throwable t) {
        loggerHolder.logger.debug(new RequestCapture(call));
        loggerHolder.logger.error(new ThrowableCapture(t));
        failureAction.invoke(t);
    }
}
