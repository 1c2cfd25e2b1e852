package app.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * ## Action live data
 *
 * Used for action events that hold no state.
 *
 * @param <T> the value type
 */
public final class ActionLiveData<T> extends MutableLiveData<T> {

    /**
     * Only one observer can be registered at a time.
     * Only non-null values are delivered, and the value is reset to null after delivery.
     *
     * @throws Throwable if an observer is already registered
     */
    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // Any existing observer, from any owner, makes a second subscribe fail.
        if (hasObservers()) {
            throw ActionLiveData.<RuntimeException>sneakyThrow(
                    new Throwable("Only one observer at a time may subscribe to a ActionLiveData"));
        }
        super.observe(owner, value -> {
            if (value == null) {
                return;
            }
            observer.onChanged(value);
            // Reset after delivery so a later observer does not receive the same action again. For
            // the same reason, a null value is never delivered.
            setValue(null);
        });
    }

    // Throws the exception as is, without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
