/*
 * Supplies the hosting activity's default ViewModel factory as a no-argument Kotlin function,
 * looked up again on each call.
 */
package app.forecast.view;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    public final Fragment fragment;

    public ActivityFactoryProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public ViewModelProvider.Factory invoke() {
        // requireActivity throws IllegalStateException when the fragment has no activity.
        return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
    }
}
