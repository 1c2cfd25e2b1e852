/*
 * Builds the shared Moshi instance and the Retrofit client on first use. Retrofit is backed by an
 * OkHttp disk cache and by an interceptor that forces cached answers while the app is offline.
 * Reading retrofit also initializes moshi, and both need App's context to be available by then.
 * logExchange is a debug helper that dumps a call's status, its cache or network origin, and its
 * headers.
 */
package app.network;

import app.geo.JsonAdapterFactories;
import app.geo.LocalityTypeAdapter;

import androidx.core.content.ContextCompat;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import cz.sysazo.chmu.App;
import cz.sysazo.chmu.common.LocalityType;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

import mu.KLogger;
import mu.KotlinLogging;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class RetrofitClient {
    public static final class OfflineCacheInterceptor {
        public OfflineCacheInterceptor() {}

        /**
         * Online requests pass through unchanged. Offline ones are rewritten so OkHttp answers
         * only from its cache, accepting entries up to 86,400 seconds (24 h) stale; when nothing
         * is cached, OkHttp returns 504.
         */
        public static final Response applyOfflineCache(Interceptor.Chain chain) throws IOException {
            Request req = chain.request();
            if (!App.Companion.isOnline()) {
                logger.debug(() -> "RetrofitClient.Interceptor - OFFLINE, get from cache");
                final Request.Builder requestBuilder = req.newBuilder();
                requestBuilder.header("Cache-Control", "public, only-if-cached, max-stale=" + 24 * 60 * 60);
                req = requestBuilder.build();
            }
            return chain.proceed(req);
        }

    }

    public static final OfflineCacheInterceptor Companion = new OfflineCacheInterceptor();

    public static final Lazy<Retrofit> retrofit;

    public static final Lazy<Moshi> moshi;


    public static final KLogger logger = KotlinLogging.INSTANCE.logger(RetrofitClient.class.getName());

    public static final <T> void logExchange(Call<T> call, retrofit2.Response<T> response) {
        logger.debug(() -> call.request().url() + " - " + response.raw().code());
        // cacheResponse and networkResponse can both be set when a cached entry was revalidated
        // with the server.
        if (response.raw().cacheResponse() != null) {
            logger.debug(() -> "from cache - " + Objects.requireNonNull(response.raw().cacheResponse()).code());
        }
        if (response.raw().networkResponse() != null) {
            logger.debug(() -> "from network - " + Objects.requireNonNull(response.raw().networkResponse()).code());
        }

        logger.debug(() -> "REQUEST HEADERS:");
        // names() lists each header name once, and get returns only the last value of a repeated
        // header.
        for (String header : call.request().headers().names()) {
            logger.debug(() -> header + ": " + call.request().headers().get(header));
        }
        logger.debug(() -> "RESPONSE HEADERS:");
        for (String header : response.raw().headers().names()) {
            logger.debug(() -> header + ": " + response.raw().headers().get(header));
        }
    }

    static {
        moshi = LazyKt.lazy(() -> {
            final Moshi.Builder builder = new Moshi.Builder();
            // nullSafe maps JSON null to null without reaching the wrapped adapter.
            builder.add(Date.class, new Rfc3339DateJsonAdapter().nullSafe());
            builder.add(LocalityType.class, new LocalityTypeAdapter().nullSafe());
            builder.add(JsonAdapterFactories.Companion.factory);
            // addLast puts the reflective Kotlin factory after every adapter added above, so those
            // adapters take precedence.
            builder.addLast(new KotlinJsonAdapterFactory());
            return builder.build();
        });

        retrofit = LazyKt.lazy(() -> {
            // A 10 MiB (10,485,760 bytes) cache in the Retrofit subfolder of the app's cache
            // directory.
            final Cache cache = new Cache(new File(App.Companion.getContext().getCacheDir(), "Retrofit"), 10L * 1024L * 1024L);
            final Interceptor interceptor = OfflineCacheInterceptor::applyOfflineCache;

            // The interceptor is added as an application interceptor, so it runs before OkHttp's
            // cache and the cache sees the rewritten Cache-Control header.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .cache(cache)
                    .addInterceptor(interceptor)
                    .build();

            // The address may be set with -Dforecast.api.url; it must end in / (Retrofit rejects
            // a base URL without it).
            final String baseUrl = System.getProperty("forecast.api.url", "https://api.forecast.example/");
            // Callbacks run on the main thread, as Retrofit's Android platform runs them.
            return new Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .callbackExecutor(ContextCompat.getMainExecutor(App.Companion.getContext()))
                    .addConverterFactory(MoshiConverterFactory.create(moshi.getValue()))
                    .build();
        });
    }
}
