package app.forecast.view;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

import b.w.b.a;
import b.w.c.j_2;
import b.w.c.l_2;

import e.o.z;

/**
 * Supplies the activity's default factory. WidgetConfigFragment pairs it with
 * ActivityStoreProvider when creating its widget view model.
 */
public final class ActivityFactoryProvider extends l_2 implements a<z.b_2> {
    public final Fragment fragment;

    public ActivityFactoryProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public z.b_2 e() {
        ComponentActivity activity = this.fragment.t0();
        j_2.b(activity, "requireActivity()");
        z.b_2 factory = activity.j();
        j_2.b(factory, "requireActivity().defaultViewModelProviderFactory");
        return factory;
    }
}
