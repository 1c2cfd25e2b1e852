/*
 * Returns the fragment it was built with, as a no-argument Kotlin function; WidgetConfigFragment
 * wraps it in OwnerStoreProvider to reach its own ViewModelStore.
 */
package app.forecast.view;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FragmentProvider extends Lambda<Fragment> implements Function0<Fragment> {
    public final Fragment fragment;

    public FragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public Fragment invoke() {
        return this.fragment;
    }
}
