package app.data.remote;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Objekt nese zprávu pro neúspěšnou HTTP odpověď nebo odpověď s prázdným tělem<br>
 */
public final class EmptyBodyMessage extends Lambda<Object> implements Function0<Object> {
    /**
     * This is a shared instance: the text is constant, so one object serves every failed response.
     */
    public static final EmptyBodyMessage INSTANCE = new EmptyBodyMessage();

    public EmptyBodyMessage() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "NoSuccessfulResponseException or response body is empty";
    }
}
