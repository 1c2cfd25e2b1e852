package app.network;

import app.geo.JsonAdapterFactories;
import app.geo.LocalityTypeAdapter;

import b.a.a.a.v0.m.o1.c;
import b.f_2;

import cz.sysazo.chmu.App;
import cz.sysazo.chmu.common.LocalityType;

import g.b.c.x.i0;
import g.c.a.a0;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import l.e0;
import l.t;
import l.u;
import l.x;

import p.n_2;
import p.p_2;
import p.r;

public final class RetrofitClient {
    public static final class LoggingInterceptor implements k.a {
        public LoggingInterceptor(b.w.c.f_2 marker) {}

        /**
         * Offline, the request is rewritten to use only the HTTP cache, accepting entries up to 24
         * * 60 * 60 = 86400 s stale. With nothing cached, HTTP caching rules yield a 504. Online
         * requests pass unchanged.
         */
        public static final e0 applyOfflineCache(u.a chain) {
            l.a0 req = ((l.j0.f.f_2) chain).f;
            if (!App.Companion.isOnline()) {
                logger.o(() -> "RetrofitClient.Interceptor - OFFLINE, get from cache");
                final l.a0.a requestBuilder = new l.a0.a(req);
                requestBuilder.b("Cache-Control", "public, only-if-cached, max-stale=" + 24 * 60 * 60);
                req = requestBuilder.a();
            }
            return ((l.j0.f.f_2) chain).a(req);
        }

        public final <T> void logExchange(p.b_2<T> call, n_2<T> response) {
            logger.o(() -> call.V().a_5.i + " - " + response.a.p);
            // Cache and network responses may both be present, so each is logged on its own.
            if (response.a.v != null) {
                logger.o(() -> "from cache - " + Objects.requireNonNull(response.a.v).p);
            }
            if (response.a.u != null) {
                logger.o(() -> "from network - " + Objects.requireNonNull(response.a.u).p);
            }

            logger.o(() -> "REQUEST HEADERS:");
            for (String header : call.V().c_3.c()) {
                logger.o(() -> header + ": " + call.V().c_3.a(header));
            }
            logger.o(() -> "RESPONSE HEADERS:");
            for (String header : response.a.s.c()) {
                logger.o(() -> header + ": " + response.a.s.a(header));
            }
        }

    }

    public static final LoggingInterceptor Companion = new LoggingInterceptor(null);

    public static final f_2<p_2> retrofit;

    public static final f_2<a0> moshi;


    public static final k.b_2 logger = c.S(Companion);

    static {
        moshi = i0.A2(() -> {
            final a0.b_2 builder = new a0.b_2();
            // Type-specific adapters are added before the generic factories.
            builder.a(a0.e(Date.class, new g.c.a.c0.b_2().b()));
            builder.a(a0.e(LocalityType.class, new LocalityTypeAdapter().b()));
            builder.a(((JsonAdapterFactories.Companion) null).factory);
            builder.a.add(new g.c.a.e0.a.b_2());
            return new a0(builder);
        });

        retrofit = i0.A2(() -> {
            // 10L * 1024 * 1024 = 10 MiB limit for the on-disk cache in the "Retrofit" folder of
            // the app cache dir.
            final l.c cache = new l.c(new File(App.Companion.getContext().getCacheDir(), "Retrofit"), 10L * 1024L * 1024L);
            final u interceptor = LoggingInterceptor::applyOfflineCache;

            final x.b_2 clientBuilder = new x.b_2();
            clientBuilder.i = cache;
            clientBuilder.j = null;
            clientBuilder.d.add(interceptor);
            final x client = new x(clientBuilder);

            final p.l_2 platform = p.l_2.a;

            final List callAdapterFactories = new ArrayList<>();
            final List converterFactories = new ArrayList<>();
            converterFactories.add(new p.a());


            final a0 moshiInstance = moshi.getValue();
            final p.s.a.a moshiConverterFactory = new p.s.a.a(moshiInstance, false, false, false);
            r.b(moshiConverterFactory, "factory == null");
            converterFactories.add(moshiConverterFactory);

            r.b("https://api.forecast.example/", "baseUrl == null");
            final t.a urlBuilder = new t.a();
            // A URL that fails to parse gives null and the exception below.
            final t baseUrl = urlBuilder.e(null, "https://api.forecast.example/") == t.a.a_2.SUCCESS ? urlBuilder.a() : null;
            if (baseUrl == null) {
                throw new IllegalArgumentException("Illegal URL: https://api.forecast.example/");
            }
            r.b(baseUrl, "baseUrl == null");
            final List<String> pathSegments = baseUrl.f;
            // A trailing slash leaves an empty last segment. Without it, relative endpoint paths
            // would replace the base's last segment when resolved.
            if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
                throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
            }
            r.b(client, "client == null");
            r.b(client, "factory == null");
            final Executor callbackExecutor = platform.b();
            // Custom adapters come first; the platform default is appended last.
            final List allCallAdapterFactories = new ArrayList<>(callAdapterFactories);
            allCallAdapterFactories.add(platform.a(callbackExecutor));
            final List allConverterFactories = new ArrayList<>(converterFactories);
            return new p_2(client, baseUrl, allConverterFactories, allCallAdapterFactories, callbackExecutor, false);
        });
    }
}
