package app.widget;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Outcome is either Success with a value or Failure with a throwable. Neither is null-checked.
 */
public abstract class Result<T> {

    public static final class Failure<T> extends Result<T> {

        public final Throwable throwable;


        public Failure(Throwable throwable) {
            super((DefaultConstructorMarker) null);
            this.throwable = throwable;
        }
    }

    public static final class Success<T> extends Result<T> {

        public final T value;


        public Success(T value) {
            super((DefaultConstructorMarker) null);
            this.value = value;
        }
    }


    public Result() {
    }


    public Result(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
