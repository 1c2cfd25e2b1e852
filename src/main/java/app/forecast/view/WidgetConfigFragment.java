/*
 * Configures a widget: the user checks the current-locality box or searches and picks a locality,
 * sets the dark-theme switch, and confirms to launch a save coroutine. Choices go into
 * WidgetConfigurationViewModel from the activity's store, so they outlive this fragment's view,
 * while searches run through LocalitySearchViewModel from the fragment's own store. Text typed
 * into search_edit drives searches whose paged results fill the suggestion list. Confirm hides the
 * form and shows progress; the errorMessage and loadingState observers set up in onViewCreated
 * decide when it returns. Every view is reached through findCachedView, so handlers need a live
 * view.
 */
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
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Fragment for configuring widget
 */
public final class WidgetConfigFragment extends BaseFragment {
    /**
     * searchViewModelLazy comes from this fragment's own store, through FragmentProvider and
     * OwnerStoreProvider. widgetViewModelLazy comes from the activity's store and default
     * factory.
     */
    public final Lazy searchViewModelLazy;
    public final Lazy widgetViewModelLazy;
    /**
     * Created once per fragment instance rather than per view; onViewCreated attaches it to each
     * newly created suggest_list.
     */
    public final SuggestionAdapter localityAdapter;
    /**
     * Set just before a picked suggestion's name is written into search_edit, so the resulting
     * afterTextChanged returns early, keeps selectedLocality and starts no search; that one call
     * resets it to false.
     */
    public boolean skipNextTextChange;
    /**
     * Views found by id, keyed by id. They belong to the current view hierarchy and are dropped in
     * onDestroyView() and clearViewCache().
     */
    public Map<Integer, View> viewCache;

    public WidgetConfigFragment() {
        this.viewCache = new LinkedHashMap<>();
        // Only the lazies are wired here; no ViewModel exists until the first getValue, which must
        // come after attachment because the activity providers call requireActivity.
        FragmentProvider fragmentProvider = new FragmentProvider(this);
        // A null factory makes createViewModelLazy fall back to the fragment's default factory,
        // while the store is this fragment's own through FragmentProvider.
        this.searchViewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(LocalitySearchViewModel.class), new OwnerStoreProvider(fragmentProvider), null);
        this.widgetViewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(WidgetConfigurationViewModel.class), new ActivityStoreProvider(this), new ActivityFactoryProvider(this));
        this.localityAdapter = new SuggestionAdapter(true);
    }

    /**
     * Resolves the lazy on the first call; later calls return the same LocalitySearchViewModel.
     */
    public static final LocalitySearchViewModel getSearchViewModel(WidgetConfigFragment fragment) {
        return (LocalitySearchViewModel) fragment.searchViewModelLazy.getValue();
    }

    /**
     * Closes the suggestions and re-enables confirm but keeps the typed text and leaves
     * selectedLocality as it is; after typing without a pick it is null, so confirm then ends in
     * error_locality unless the current-locality box is on.
     */
    public static final void onSuggestPanelClicked(WidgetConfigFragment fragment, View view) {
        ((RelativeLayout) fragment.findCachedView(ViewIds.suggest_panel)).setVisibility(View.GONE);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
    }

    /**
     * Clearing the text fires afterTextChanged with empty input, which hides suggestions, drops
     * result observers, empties the list and nulls selectedLocality; focus then moves to
     * search_panel.
     */
    public static final void onClearSearchClicked(WidgetConfigFragment fragment, View view) {
        ((EditText) fragment.findCachedView(ViewIds.search_edit)).getText().clear();
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).requestFocus();
        // The keyboard is hidden only while the fragment is attached to an activity.
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            Keyboard.hideKeyboard(activity);
        }
    }

    /**
     * Hides the form with INVISIBLE, keeping its layout space, and shows the progress views.
     * The save proceeds only when the current-locality box is on or a suggestion was picked.
     * Otherwise error_locality goes to errorMessage, whose observer restores the form and shows a
     * toast.
     */
    public static final void onConfirmClicked(WidgetConfigFragment fragment, View v) {
        ((ProgressBar) fragment.findCachedView(ViewIds.progress_bar)).setVisibility(View.VISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_loading_text)).setVisibility(View.VISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_error_message)).setVisibility(View.INVISIBLE);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_dark)).setVisibility(View.INVISIBLE);
        ((SwitchCompat) fragment.findCachedView(ViewIds.sw_dark_theme)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_light)).setVisibility(View.INVISIBLE);
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).setVisibility(View.INVISIBLE);
        ((AppCompatCheckBox) fragment.findCachedView(ViewIds.cb_current_locality)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_locality_info)).setVisibility(View.INVISIBLE);
        // Taken in UTC at click time and handed to the confirm coroutine as the request time.
        Calendar requestDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        WidgetConfigurationViewModel widgetViewModel = fragment.getWidgetViewModel();
        // Either condition is enough: the box alone passes, and so does any picked locality with
        // the box off.
        if (widgetViewModel.useCurrentLocality || widgetViewModel.selectedLocality != null) {
            // The ViewModel itself serves as the coroutine scope; the early return means no error
            // is posted, so the form stays hidden until an observer brings it back.
            BuildersKt.launch(widgetViewModel, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> WidgetConfirmCoroutineKt.confirm(scope, widgetViewModel, requestDateTime, continuation));
            return;
        }
        // Posting on the main thread makes the errorMessage observer call showErrorToast, which
        // restores the form and toasts the text.
        widgetViewModel.errorMessage.setValue(widgetViewModel.getStringResource(cz.sysazo.chmu.basic.R.string.error_locality));
    }

    /**
     * darkTheme holds the dark-theme switch state. onViewCreated sets the switch from it before
     * this listener is attached, so restoring the state does not call back here.
     */
    public static final void onDarkThemeToggled(WidgetConfigFragment fragment, CompoundButton sw, boolean checked) {
        fragment.getWidgetViewModel().darkTheme = checked;
    }

    /**
     * Checking the box disables the search field and the clear button and stores true in useCurrentLocality.
     * That alone lets confirm proceed without a picked locality.
     */
    public static final void onCurrentLocalityToggled(WidgetConfigFragment fragment, CompoundButton cb, boolean isChecked) {
        ((RelativeLayout) fragment.findCachedView(ViewIds.suggest_panel)).setVisibility(View.GONE);
        ((EditText) fragment.findCachedView(ViewIds.search_edit)).setEnabled(!isChecked);
        ((ImageView) fragment.findCachedView(ViewIds.clear_button)).setEnabled(!isChecked);
        fragment.getWidgetViewModel().useCurrentLocality = isChecked;
    }

    /**
     * The form is restored even for a null message. A short toast appears only for non-null text
     * while the fragment has a context.
     */
    public static final void showErrorToast(WidgetConfigFragment fragment, String msg) {
        fragment.showResultControls();
        if (msg != null) {
            Context context = fragment.getContext();
            if (context != null) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Boolean.TRUE.equals treats null like false. TRUE restores the form through
     * showResultControls; false or null hides progress, loading text and every form control and
     * shows only tv_error_message.
     */
    public static final void onLoadingStateChanged(WidgetConfigFragment fragment, Boolean loading) {
        if (Boolean.TRUE.equals(loading)) {
            fragment.showResultControls();
            return;
        }
        ((ProgressBar) fragment.findCachedView(ViewIds.progress_bar)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_loading_text)).setVisibility(View.INVISIBLE);
        ((Button) fragment.findCachedView(ViewIds.btn_confirm)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_dark)).setVisibility(View.INVISIBLE);
        ((SwitchCompat) fragment.findCachedView(ViewIds.sw_dark_theme)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_light)).setVisibility(View.INVISIBLE);
        ((FrameLayout) fragment.findCachedView(ViewIds.search_panel)).setVisibility(View.INVISIBLE);
        ((AppCompatCheckBox) fragment.findCachedView(ViewIds.cb_current_locality)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_locality_info)).setVisibility(View.INVISIBLE);
        ((TextView) fragment.findCachedView(ViewIds.tv_error_message)).setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when there is no view or it lacks the id. Misses are not cached, so a later
     * call tries again. Callers cast and dereference the result, so every id used must exist in
     * the inflated layout.
     */
    public View findCachedView(int id) {
        View cachedView = this.viewCache.get(id);
        if (cachedView == null) {
            View view = getView();
            // getView is null before onCreateView returns and after the view is destroyed, so
            // lookups then return null and the casting callers throw NullPointerException.
            if (view != null) {
                View found = view.findViewById(id);
                if (found != null) {
                    this.viewCache.put(id, found);
                    return found;
                }
            }
            return null;
        }
        return cachedView;
    }

    public final WidgetConfigurationViewModel getWidgetViewModel() {
        // Resolved from the activity's store, so the same instance and its fields survive this
        // fragment's view being recreated.
        return (WidgetConfigurationViewModel) this.widgetViewModelLazy.getValue();
    }

    /**
     * Progress, loading text and error go to GONE; every form control becomes VISIBLE again.
     */
    public final void showResultControls() {
        ((ProgressBar) findCachedView(ViewIds.progress_bar)).setVisibility(View.GONE);
        ((TextView) findCachedView(ViewIds.tv_loading_text)).setVisibility(View.GONE);
        ((TextView) findCachedView(ViewIds.tv_error_message)).setVisibility(View.GONE);
        ((Button) findCachedView(ViewIds.btn_confirm)).setVisibility(View.VISIBLE);
        ((TextView) findCachedView(ViewIds.tv_dark)).setVisibility(View.VISIBLE);
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme)).setVisibility(View.VISIBLE);
        ((TextView) findCachedView(ViewIds.tv_light)).setVisibility(View.VISIBLE);
        ((FrameLayout) findCachedView(ViewIds.search_panel)).setVisibility(View.VISIBLE);
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality)).setVisibility(View.VISIBLE);
        ((TextView) findCachedView(ViewIds.tv_locality_info)).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getView();
        // Reuses the view the fragment already holds instead of inflating a second copy. A fresh
        // inflation is not attached to container.
        return view != null ? view : inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_widget_configuration, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LocalitySearchViewModel) this.searchViewModelLazy.getValue()).results.removeObservers(this);
        // Cleared after super so lookups for the next view go to the new hierarchy instead of
        // returning views from the destroyed one.
        this.viewCache.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Set on every start, only when the host exposes a support action bar.
            supportActionBar.setTitle(cz.sysazo.chmu.basic.R.string.nav_warnings);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Below Lollipop suggest_list_shadow is made visible; on newer versions its visibility
        // from the layout is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findCachedView(ViewIds.suggest_list_shadow).setVisibility(View.VISIBLE);
        }
        ((EditText) findCachedView(ViewIds.search_edit)).addTextChangedListener(new TextWatcher() {
            public void showSuggestions(WidgetConfigFragment fragment, PagedList<LocalityItem> suggestions) {
                fragment.localityAdapter.submitList(suggestions);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One-shot flag, consumed by the text change that follows a suggestion pick.
                if (WidgetConfigFragment.this.skipNextTextChange) {
                    WidgetConfigFragment.this.skipNextTextChange = false;
                    return;
                }
                // Any user edit drops the previous pick, so confirm again needs a new pick or the
                // current-locality box.
                WidgetConfigFragment.this.getWidgetViewModel().selectedLocality = null;
                // Empty text closes the suggestions, re-enables confirm, stops observing results
                // and empties the list.
                if (s.length() == 0) {
                    ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(View.GONE);
                    ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
                    // Removes observers tied to the view lifecycle owner, the owner the search
                    // observer below registers with.
                    WidgetConfigFragment.getSearchViewModel(WidgetConfigFragment.this).results.removeObservers(WidgetConfigFragment.this.getViewLifecycleOwner());
                    // submitList(null) empties the adapter so no rows from the last query remain.
                    WidgetConfigFragment.this.localityAdapter.submitList(null);
                    return;
                }
                ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(View.VISIBLE);
                ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(false);
                // Observers left on results from earlier keystrokes are removed before the
                // LiveData for the new query is observed.
                WidgetConfigFragment.getSearchViewModel(WidgetConfigFragment.this).results.removeObservers(WidgetConfigFragment.this.getViewLifecycleOwner());
                // Each keystroke starts a fresh search with the full text, so typing Pra after Pr
                // runs a second query, and each PagedList it emits replaces the adapter's list.
                WidgetConfigFragment.getSearchViewModel(WidgetConfigFragment.this).searchLocalities(s.toString())
                        .observe(WidgetConfigFragment.this.getViewLifecycleOwner(), suggestions -> showSuggestions(WidgetConfigFragment.this, suggestions));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        RecyclerView suggestList = (RecyclerView) findCachedView(ViewIds.suggest_list);
        // Built from getContext, which is non-null here because the view exists only while
        // attached.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        suggestList.setLayoutManager(layoutManager);
        ((RecyclerView) findCachedView(ViewIds.suggest_list)).setHasFixedSize(true);
        ((RecyclerView) findCachedView(ViewIds.suggest_list)).setAdapter(this.localityAdapter);
        this.localityAdapter.setOnItemClickListener(new SuggestionAdapter.OnLocalityClickListener() {
            @Override
            public void onLocalityClick(LocalityItem item) {
                // Must come before setText, because setText fires afterTextChanged at once, which
                // would otherwise null selectedLocality and reopen suggestions for the item's
                // name.
                WidgetConfigFragment.this.skipNextTextChange = true;
                ((EditText) WidgetConfigFragment.this.findCachedView(ViewIds.search_edit)).setText(item.name);
                ((FrameLayout) WidgetConfigFragment.this.findCachedView(ViewIds.search_panel)).requestFocus();
                ((RelativeLayout) WidgetConfigFragment.this.findCachedView(ViewIds.suggest_panel)).setVisibility(View.GONE);
                ((Button) WidgetConfigFragment.this.findCachedView(ViewIds.btn_confirm)).setEnabled(true);
                // Stored after setText so the text watcher cannot clear it; confirm can now
                // proceed with the box off.
                WidgetConfigFragment.this.getWidgetViewModel().selectedLocality = item;
                FragmentActivity activity = WidgetConfigFragment.this.getActivity();
                if (activity != null) {
                    Keyboard.hideKeyboard(activity);
                }
            }
        });
        ((RelativeLayout) findCachedView(ViewIds.suggest_panel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WidgetConfigFragment.onSuggestPanelClicked(WidgetConfigFragment.this, v);
            }
        });
        ((ImageView) findCachedView(ViewIds.clear_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WidgetConfigFragment.onClearSearchClicked(WidgetConfigFragment.this, v);
            }
        });
        ((Button) findCachedView(ViewIds.btn_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WidgetConfigFragment.onConfirmClicked(WidgetConfigFragment.this, v);
            }
        });
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme)).setChecked(
                getWidgetViewModel().darkTheme
        );
        ((SwitchCompat) findCachedView(ViewIds.sw_dark_theme))
                .setOnCheckedChangeListener((buttonView, isChecked) ->
                        onDarkThemeToggled(WidgetConfigFragment.this, buttonView, isChecked)
                );
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality)).setChecked(
                getWidgetViewModel().useCurrentLocality
        );
        ((AppCompatCheckBox) findCachedView(ViewIds.cb_current_locality))
                .setOnCheckedChangeListener((buttonView, isChecked) ->
                        onCurrentLocalityToggled(WidgetConfigFragment.this, buttonView, isChecked)
                );
        // Everything posted to errorMessage, error_locality from confirm included, is shown
        // through showErrorToast.
        getWidgetViewModel().errorMessage.observe(getViewLifecycleOwner(), msg -> showErrorToast(WidgetConfigFragment.this, msg));
        // LiveData delivers the current value to a newly active observer, so a stored loading
        // state is reapplied to a recreated view, as is a stored errorMessage.
        getWidgetViewModel().loadingState.observe(getViewLifecycleOwner(), loading -> onLoadingStateChanged(WidgetConfigFragment.this, loading));
    }

    @Override
    public void clearViewCache() {
        // Drops cached views only; observers and ViewModel state are untouched.
        this.viewCache.clear();
    }
}
