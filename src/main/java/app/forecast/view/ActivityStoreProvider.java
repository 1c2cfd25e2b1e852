/*
 * Supplies the hosting activity's ViewModelStore as a no-argument Kotlin function, so ViewModels
 * created through it live at activity scope.
 */
package app.forecast.view;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    public final Fragment fragment;

    public ActivityStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public ViewModelStore invoke() {
        // Fails with IllegalStateException if the fragment is detached.
        return this.fragment.requireActivity().getViewModelStore();
    }
}
