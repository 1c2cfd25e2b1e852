/*
 * Function0 that builds the ForecastApi Retrofit service from the shared RetrofitClient;
 * ForecastApi.ApiCompanion passes it to a Kotlin lazy, so invoke runs once.
 */
package app.data.api;

import app.network.RetrofitClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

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
            // throw null raises a NullPointerException when the shared Retrofit instance is null.
            throw null;
        }

        return retrofit.create(ForecastApi.class);
    }
}
