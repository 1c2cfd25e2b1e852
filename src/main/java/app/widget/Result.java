/*
 * Holds an outcome as one of two nested cases: Success with a value of type T, or Failure with the
 * throwable that caused it.
 */
package app.widget;

public abstract class Result<T> {

    public static final class Failure<T> extends Result<T> {

        public final Throwable throwable;


        public Failure(Throwable throwable) {
            super();
            this.throwable = throwable;
        }
    }

    public static final class Success<T> extends Result<T> {

        public final T value;


        public Success(T value) {
            super();
            this.value = value;
        }
    }


    public Result() {
    }
}
