package app.forecast.view;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import b.w.b.a;
import b.w.c.l_2;

import e.o.z;

/**
 * Supplies the activity's factory, matching the activity-scoped store supplied alongside.
 */
public final class ViewModelFactorySupplier extends l_2 implements a {
    public final Fragment fragment;

    @Override
    public Object e() {
        ComponentActivity activity = this.fragment.t0();
        z.b_2 factory = activity.j();
        return factory;
    }

    public ViewModelFactorySupplier(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
