package app.data.remote;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import app.geo.ErrorCodeException;
import app.network.RetrofitClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import l.e0;
import l.g0;

import p.n_2;

/**
 * Callback pro zpracování výsledků HTTP dotazu<br>
 * @param r Objekt, kterému se předávají zprávy o průběhu<br>
 * @param failureAction Akce, která se má spustit při neúspěchu HTTP dotazu<br>
 * @param successAction Akce, která se má spustit při úspěchu HTTP dotazu<br>
 */
public final class ForecastCallback implements p.d_2<ForecastNextFour> {
    public final ScopeHolder r;
    public final Function1<Throwable, Unit> failureAction;
    public final Function1<ForecastNextFour, Unit> successAction;

    @SuppressWarnings("unchecked")
    public ForecastCallback(ScopeHolder r, Function1<? super Throwable, Unit> failureAction,
            Function1<? super ForecastNextFour, Unit> successAction) {
        this.r = r;
        this.failureAction = (Function1<Throwable, Unit>) failureAction;
        this.successAction = (Function1<ForecastNextFour, Unit>) successAction;
    }

    @Override
    public void a(p.b_2<ForecastNextFour> call, n_2<ForecastNextFour> response) {
        RetrofitClient.INSTANCE.logResponse(call, response);
        if (response.a.e()) {
            ForecastNextFour body = response.b;
            if (body != null) {
                successAction.invoke(body);
                return;
            }
        }
        r.scope.a(EmptyBodyMessage.INSTANCE);
        e0 rawResponse = response.a;
        int code = rawResponse.p;
        String message = rawResponse.q;
        g0 errorBody = response.c;
        // When there is no error body, the exception gets null text.
        String errorText = errorBody != null ? errorBody.h() : null;
        failureAction.invoke(new ErrorCodeException(code, message, errorText));
    }

    @Override
    public void b(p.b_2<ForecastNextFour> call, Throwable t) {
        r.scope.o(new RequestCapture(call));
        r.scope.a(new ThrowableCapture(t));
        failureAction.invoke(t);
    }
}
