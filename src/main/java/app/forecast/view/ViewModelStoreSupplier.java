package app.forecast.view;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import b.w.b.a;
import b.w.c.l_2;

import e.o.a0;

/**
 * Supplies the store of the fragment's activity, so view models obtained with it live at activity
 * scope.
 */
public final class ViewModelStoreSupplier extends l_2 implements a {
    public final Fragment fragment;

    @Override
    public Object e() {
        ComponentActivity activity = this.fragment.t0();
        a0 store = activity.l();
        return store;
    }

    public ViewModelStoreSupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
