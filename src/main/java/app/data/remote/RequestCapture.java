package app.data.remote;

import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import l.a0;

/**
 * Třída slouží k zachycení HTTP požadavku<br>
 * @param call Požadavek<br>
 */
public final class RequestCapture extends Lambda<Object> implements Function0<Object> {
    public final p.b_2<ForecastNextFour> call;

    /**
     * Keeps the call so its request is read only when invoke runs. The result is null when there
     * is no request.
     */
    public RequestCapture(p.b_2<ForecastNextFour> call) {
        super(0);
        this.call = call;
    }

    @Override
    public final Object invoke() {
        a0 request = call.V();
        return request != null ? request.a_5 : null;
    }
}
