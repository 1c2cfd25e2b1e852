/*
 * Exposes one Moshi factory through a Kotlin-style Companion field, so Java callers write
 * JsonAdapterFactories.Companion.factory.
 */
package app.geo;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * The app's own Moshi adapter factory, added after the type-specific adapters and before the
 * Kotlin reflection factory. It makes no adapter of its own: for every type it answers null, so
 * Moshi asks the next factory.
 */
public final class JsonAdapterFactories {

    /**
     * A single instance created eagerly, so its factory field is shared by every caller.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public final JsonAdapter.Factory factory = new JsonAdapter.Factory() {
            @Override
            public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
                // Returning null is Moshi's signal that this factory declines, never an error.
                return null;
            }
        };
    }
}
