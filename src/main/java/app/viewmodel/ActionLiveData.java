package app.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * ## アクションライブデータ
 *
 * 状態を保持しないアクションイベントの場合に使用します。
 *
 * @param <T> 値の型
 */
public final class ActionLiveData<T> extends MutableLiveData<T> {

    /**
     * オブザーバーは一度に一つだけ登録できます。
     * 値はnull以外の場合だけ通知され、通知後にnullに戻されます。
     *
     * @throws Throwable 既にオブザーバーが登録されている場合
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

    // チェック例外を宣言せずにそのまま投げる
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
