package app.forecast.view;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import b.w.b.a;
import b.w.c.j_2;
import b.w.c.l_2;

import e.o.a0;

/**
 * Supplies the view-model store of the fragment's activity, so view models created through it are
 * shared with that activity.
 */
public final class ActivityStoreProvider extends l_2 implements a<a0> {
    public final Fragment fragment;

    public ActivityStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public a0 e() {
        ComponentActivity activity = this.fragment.t0();
        j_2.b(activity, "requireActivity()");
        a0 store = activity.l();
        j_2.b(store, "requireActivity().viewModelStore");
        return store;
    }
}
