package app.data.api;

import app.network.RetrofitClient;

import b.w.c.l_2;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import p.o_2;
import p.p_2;

public final class ApiServiceFactory extends l_2 implements b.w.b.a {
    public static final ApiServiceFactory instance = new ApiServiceFactory();

    public ApiServiceFactory() {
        super(0);
    }

    @Override
    public Object e() {
        RetrofitClient.Companion companion = RetrofitClient.Companion;

        p_2 retrofit = RetrofitClient.retrofit.getValue();
        if (retrofit == null) {
            throw null;
        }

        Class<ForecastApi> api = ForecastApi.class;
        p.l_2 platform;
        // The service must be a plain interface with no superinterfaces; anything else is rejected
        // before a proxy is made.
        if (!api.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        } else if (api.getInterfaces().length > 0) {
            throw new IllegalArgumentException("API interfaces must not extend other interfaces.");
        } else {
            // The declared methods are passed to retrofit.b here only when retrofit.f is set;
            // methods that platform.d accepts are skipped.
            if (retrofit.f) {
                platform = p.l_2.a;

                for (Method method : api.getDeclaredMethods()) {
                    if (!platform.d(method)) {
                        retrofit.b(method);
                    }
                }
            }

            // Every call on the returned object goes to the o_2 handler built from retrofit and
            // the interface.
            Object proxy = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new o_2(retrofit, api));
            return (ForecastApi) proxy;
        }
    }
}
