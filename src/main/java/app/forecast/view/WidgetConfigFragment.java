package app.forecast.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import app.locality.list.SuggestionAdapter;
import app.viewmodel.LocalitySearchViewModel;
import app.viewmodel.WidgetConfigurationViewModel;
import app.viewmodel.WidgetConfirmCoroutineKt;
import app.location.BaseFragment;
import app.util.Keyboard;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Lazy;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Fragment for configuring widget
 */
public final class WidgetConfigFragment extends BaseFragment {
    /**
     * searchViewModel$delegate comes from this fragment's own store, through FragmentProvider and
     * OwnerStoreProvider. widgetViewModel$delegate comes from the activity's store and default
     * factory.
     */
    public final Lazy searchViewModel$delegate;
    public final Lazy widgetViewModel$delegate;
    public final SuggestionAdapter localityAdapter;
    /**
     * Set just before a suggestion's name is written into the search field, so the
     * afterTextChanged that follows is skipped once and keeps selectedLocality.
     */
    public boolean skipNextTextChange;
    /**
     * Views found by id, keyed by id. They belong to the current view hierarchy and are dropped in
     * U() and clearViewCache().
     */
    public Map<Integer, View> viewCache;

    public WidgetConfigFragment() {
        this.viewCache = new LinkedHashMap();
        FragmentProvider fragmentProvider = new FragmentProvider(this);
        this.searchViewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LocalitySearchViewModel.class), new OwnerStoreProvider(fragmentProvider), null);
        // Because the store is the activity's, the state set here (selection, switches) is held by
        // the activity rather than by this fragment.
        this.widgetViewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(WidgetConfigurationViewModel.class), new ActivityStoreProvider(this), new ActivityFactoryProvider(this));
        this.localityAdapter = new SuggestionAdapter(true);
    }

    public static final LocalitySearchViewModel access$getSearchViewModel(WidgetConfigFragment fragment) {
        return (LocalitySearchViewModel) fragment.searchViewModel$delegate.getValue();
    }

    /**
     * Dismisses the suggestions without picking one. After typing, selectedLocality is still null,
     * so confirm then posts error_locality unless the current-locality box is checked.
     */
    public static final void onSuggestPanelClicked(WidgetConfigFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ((RelativeLayout) fragment.findCachedView(ViewIds.suggest_panel)).setVisibility(8);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
    }

    /**
     * Clearing the text fires afterTextChanged with empty input, which nulls selectedLocality,
     * hides the suggestions and empties the list.
     */
    public static final void onClearSearchClicked(WidgetConfigFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ((EditText) fragment.findCachedView(ViewIds.search_edit)).getText().clear();
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).requestFocus();
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            Keyboard.hideKeyboard(activity);
        }
    }

    /**
     * Hides the form with INVISIBLE (4), keeping its layout space, and shows the progress views.
     * The save proceeds only when the current-locality box is on or a suggestion was picked.
     * Otherwise error_locality goes to localityName, whose observer restores the form and shows a
     * toast.
     */
    public static final void onConfirmClicked(WidgetConfigFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ((ProgressBar) fragment.findCachedView(ViewIds.progress_bar)).setVisibility(0);
        ((TextView) fragment.findCachedView(ViewIds.tv_loading_text)).setVisibility(0);
        ((TextView) fragment.findCachedView(ViewIds.tv_error_message)).setVisibility(4);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_dark)).setVisibility(4);
        ((SwitchCompat) fragment.findCachedView(ViewIds.sw_dark_theme)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_light)).setVisibility(4);
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).setVisibility(4);
        ((AppCompatCheckBox) fragment.findCachedView(ViewIds.cb_current_locality)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_locality_info)).setVisibility(4);
        // The request time is taken in UTC at the moment of the click.
        Calendar requestDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        WidgetConfigurationViewModel widgetViewModel = fragment.getWidgetViewModel();
        Intrinsics.checkNotNullExpressionValue(requestDateTime, "requestDateTime");
        if (widgetViewModel == null) {
            throw null;
        }
        Intrinsics.checkNotNullParameter(requestDateTime, "requestDateTime");
        if (widgetViewModel.saving || widgetViewModel.selectedLocality != null) {
            BuildersKt.launch(widgetViewModel, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> WidgetConfirmCoroutineKt.confirm(scope, widgetViewModel, requestDateTime, continuation));
            return;
        }
        widgetViewModel.localityName.setValue(widgetViewModel.getStringResource(cz.sysazo.chmu.basic.R.string.error_locality));
    }

    /**
     * configured holds the dark-theme switch state. onViewCreated sets the switch from it before
     * this listener is attached, so restoring the state does not call back here.
     */
    public static final void onDarkThemeToggled(WidgetConfigFragment fragment, CompoundButton sw, boolean checked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.getWidgetViewModel().configured = checked;
    }

    /**
     * Checking the box disables the search field and the clear button and stores true in saving.
     * That alone lets confirm proceed without a picked locality.
     */
    public static final void onCurrentLocalityToggled(WidgetConfigFragment fragment, CompoundButton cb, boolean isChecked) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ((RelativeLayout) fragment.findCachedView(ViewIds.suggest_panel)).setVisibility(8);
        ((EditText) fragment.findCachedView(ViewIds.search_edit)).setEnabled(!isChecked);
        ((ImageView) fragment.findCachedView(ViewIds.clear_button)).setEnabled(!isChecked);
        fragment.getWidgetViewModel().saving = isChecked;
    }

    /**
     * The form is restored even for a null message. A toast appears only for non-null text when
     * o() returns a context; length 0 is Toast.LENGTH_SHORT.
     */
    public static final void showErrorToast(WidgetConfigFragment fragment, String msg) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.showResultControls();
        if (msg != null) {
            Context context = fragment.getContext();
            if (context != null) {
                Toast.makeText(context, msg, 0).show();
            }
        }
    }

    /**
     * Only Boolean.TRUE restores the form. FALSE and null hide every control, confirm included,
     * and leave only the error message visible.
     */
    public static final void onLoadingStateChanged(WidgetConfigFragment fragment, Boolean loading) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (Intrinsics.areEqual(loading, Boolean.TRUE)) {
            fragment.showResultControls();
            return;
        }
        ((ProgressBar) fragment.findCachedView(ViewIds.progress_bar)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_loading_text)).setVisibility(4);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_dark)).setVisibility(4);
        ((SwitchCompat) fragment.findCachedView(ViewIds.sw_dark_theme)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_light)).setVisibility(4);
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).setVisibility(4);
        ((AppCompatCheckBox) fragment.findCachedView(ViewIds.cb_current_locality)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_locality_info)).setVisibility(4);
        ((TextView) fragment.findCachedView(ViewIds.tv_error_message)).setVisibility(0);
    }

    /**
     * Returns null when T is null or lacks the id. Misses are not cached, so a later call tries
     * again. Callers cast and dereference the result, so every id used must exist in the inflated
     * layout.
     */
    public View findCachedView(int i) {
        View cachedView = this.viewCache.get(Integer.valueOf(i));
        if (cachedView == null) {
            View view = getView();
            if (view != null) {
                View found = view.findViewById(i);
                if (found != null) {
                    this.viewCache.put(Integer.valueOf(i), found);
                    return found;
                }
            }
            return null;
        }
        return cachedView;
    }

    public final WidgetConfigurationViewModel getWidgetViewModel() {
        return (WidgetConfigurationViewModel) this.widgetViewModel$delegate.getValue();
    }

    /**
     * Progress, loading text and error go to GONE (8); every form control becomes VISIBLE (0)
     * again.
     */
    public final void showResultControls() {
        ((ProgressBar) findCachedView(ViewIds.progress_bar)).setVisibility(8);
        ((TextView) findCachedView(ViewIds.tv_loading_text)).setVisibility(8);
        ((TextView) findCachedView(ViewIds.tv_error_message)).setVisibility(8);
        ((Button) findCachedView(ViewIds.btn_confirm)).setVisibility(0);
        ((TextView) findCachedView(ViewIds.tv_dark)).setVisibility(0);
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme)).setVisibility(0);
        ((TextView) findCachedView(ViewIds.tv_light)).setVisibility(0);
        ((FrameLayout) findCachedView(ViewIds.search_panel)).setVisibility(0);
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality)).setVisibility(0);
        ((TextView) findCachedView(ViewIds.tv_locality_info)).setVisibility(0);
    }

    @Override
    // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = getView();
        // Reuses the view already held in T instead of inflating a second copy. A fresh inflation
        // is not attached to container.
        return view != null ? view : inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_widget_configuration, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LocalitySearchViewModel) this.searchViewModel$delegate.getValue()).results.removeObservers(this);
        // Cached views point into the old hierarchy and must not survive into the next one.
        this.viewCache.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(cz.sysazo.chmu.basic.R.string.nav_warnings);
        }
    }

    @Override
    // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Only below API 21 is the separate shadow view under the suggestion list made visible.
        if (Build.VERSION.SDK_INT < 21) {
            findCachedView(ViewIds.suggest_list_shadow).setVisibility(0);
        }
        ((EditText) findCachedView(ViewIds.search_edit)).addTextChangedListener(new TextWatcher() {
            public void showSuggestions(WidgetConfigFragment widgetConfigFragment, PagedList<LocalityItem> suggestions) {
                Intrinsics.checkNotNullParameter(widgetConfigFragment, "this$0");
                widgetConfigFragment.localityAdapter.submitList(suggestions);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkNotNullParameter(s, "s");
                // Consumes the one-time skip, so text set from a suggestion click does not clear
                // the selection.
                if (WidgetConfigFragment.this.skipNextTextChange) {
                    WidgetConfigFragment.this.skipNextTextChange = false;
                    return;
                }
                // Any user edit invalidates a previously picked locality.
                WidgetConfigFragment.this.getWidgetViewModel().selectedLocality = null;
                // Empty text hides the suggestions, allows confirm again and empties the list.
                if (s.length() == 0) {
                    ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(8);
                    ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
                    WidgetConfigFragment.access$getSearchViewModel(WidgetConfigFragment.this).results.removeObservers(WidgetConfigFragment.this.getViewLifecycleOwner());
                    WidgetConfigFragment.this.localityAdapter.submitList(null);
                    return;
                }
                ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(0);
                ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(false);
                // Non-empty text shows the panel and disables confirm until a suggestion is picked
                // or the panel is dismissed. Each change starts a new searchLocalities query whose
                // results replace the list.
                WidgetConfigFragment.access$getSearchViewModel(WidgetConfigFragment.this).results.removeObservers(WidgetConfigFragment.this.getViewLifecycleOwner());
                LiveData searchLocalities = WidgetConfigFragment.access$getSearchViewModel(WidgetConfigFragment.this).searchLocalities(s.toString());
                LifecycleOwner lifecycleOwner = WidgetConfigFragment.this.getViewLifecycleOwner();
                final WidgetConfigFragment widgetConfigFragment = WidgetConfigFragment.this;
                searchLocalities.observe(lifecycleOwner, (Observer<PagedList<LocalityItem>>) suggestions -> showSuggestions(widgetConfigFragment, suggestions));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        RecyclerView suggestList = (RecyclerView) findCachedView(ViewIds.suggest_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(1);
        suggestList.setLayoutManager(layoutManager);
        ((RecyclerView) findCachedView(ViewIds.suggest_list)).setHasFixedSize(true);
        ((RecyclerView) findCachedView(ViewIds.suggest_list)).setAdapter(this.localityAdapter);
        this.localityAdapter.setOnItemClickListener(new SuggestionAdapter.OnLocalityClickListener() {
            @Override // app.locality.list.SuggestionAdapter.OnLocalityClickListener
            public void onLocalityClick(LocalityItem item) {
                Intrinsics.checkNotNullParameter(item, "item");
                // Must come before setText below, because setText runs afterTextChanged
                // synchronously.
                WidgetConfigFragment.this.skipNextTextChange = true;
                ((EditText) WidgetConfigFragment.this.findCachedView(ViewIds.search_edit)).setText(item.name);
                ((FrameLayout) WidgetConfigFragment.this.findCachedView(ViewIds.search_panel)).requestFocus();
                ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(8);
                ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
                // Stored after setText, so the text-change handling cannot reset it to null.
                WidgetConfigFragment.this.getWidgetViewModel().selectedLocality = item;
                FragmentActivity activity = WidgetConfigFragment.this.getActivity();
                if (activity != null) {
                    Keyboard.hideKeyboard(activity);
                }
            }
        });
        ((RelativeLayout) findCachedView(ViewIds.suggest_panel)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                WidgetConfigFragment.onSuggestPanelClicked(WidgetConfigFragment.this, view2);
            }
        });
        ((ImageView) findCachedView(ViewIds.clear_button)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                WidgetConfigFragment.onClearSearchClicked(WidgetConfigFragment.this, view2);
            }
        });
        ((Button) findCachedView(ViewIds.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                WidgetConfigFragment.onConfirmClicked(WidgetConfigFragment.this, view2);
            }
        });
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme)).setChecked(
                getWidgetViewModel().configured
        );
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme))
                .setOnCheckedChangeListener((buttonView, isChecked) ->
                        onDarkThemeToggled(WidgetConfigFragment.this, buttonView, isChecked)
                );
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality)).setChecked(
                getWidgetViewModel().saving
        );
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality))
                .setOnCheckedChangeListener((buttonView, isChecked) ->
                        onCurrentLocalityToggled(WidgetConfigFragment.this, buttonView, isChecked)
                );
        // Everything posted to localityName, error_locality from confirm included, is shown
        // through showErrorToast.
        getWidgetViewModel().localityName.observe(getViewLifecycleOwner(), msg -> showErrorToast(WidgetConfigFragment.this, msg));
        getWidgetViewModel().loadingState.observe(getViewLifecycleOwner(), loading -> onLoadingStateChanged(WidgetConfigFragment.this, loading));
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }
}
