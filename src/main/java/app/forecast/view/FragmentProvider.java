package app.forecast.view;

import androidx.fragment.app.Fragment;

import b.w.b.a;
import b.w.c.l_2;

/**
 * Yields the given fragment, used as the owner of the search view model.
 */
public final class FragmentProvider extends l_2 implements a<Fragment> {
    public final Fragment fragment;

    public FragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public Fragment e() {
        return this.fragment;
    }
}
