package app.data.api;

import app.network.RetrofitClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import retrofit2.Retrofit;

public final class ApiServiceFactory extends Lambda<ForecastApi> implements Function0<ForecastApi> {
    public static final ApiServiceFactory instance = new ApiServiceFactory();

    public ApiServiceFactory() {
        super(0);
    }

    @Override
    public ForecastApi invoke() {
        Retrofit retrofit = RetrofitClient.retrofit.getValue();
        if (retrofit == null) {
            throw null;
        }

        Class<ForecastApi> api = ForecastApi.class;
        // The service must be a plain interface with no superinterfaces; anything else is rejected
        // before a proxy is made.
        if (!api.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        } else if (api.getInterfaces().length > 0) {
            throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
        } else {
            Object proxy = retrofit.create(api);
            return (ForecastApi) proxy;
        }
    }
}
