/*
 * Checked exception that carries an integer error code alongside its message.
 */
package app.geo;

public final class ErrorCodeException extends Exception {
    public final int code;

    public ErrorCodeException(int code, String message, String stackTrace) {
        super(message);
        this.code = code;
    }
}
