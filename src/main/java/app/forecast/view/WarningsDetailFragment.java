package app.forecast.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewIds;
import app.location.BaseWebFragment;
import app.locality.list.SuggestionAdapter;
import app.viewmodel.LocalitySearchViewModel;

import cz.sysazo.chmu.activity.InfoActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import app.data.api.ForecastApi;

import app.util.Keyboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Warning detail page for one area, plus a locality search whose chosen suggestion reloads the
 * page for that locality's csuCode.
 */
public final class WarningsDetailFragment extends BaseWebFragment {

    public final SuggestionAdapter suggestAdapter = new SuggestionAdapter(true);

    public LocalitySearchViewModel viewModel;

    /**
     * Set just before setText from a suggestion click so the resulting afterTextChanged does not
     * reopen the panel; that callback resets it.
     */
    public boolean suppressSearch;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create view model
        viewModel = new ViewModelProvider(this).get(LocalitySearchViewModel.class);
    }

    @Override
    public void showInfo() {
        Context context = getContext();
        if (context != null) {
            InfoActivity.start(context, "16");
        }
    }

    @Override
    public Integer getLayoutResId() {
        return cz.sysazo.chmu.basic.R.layout.fragment_warnings_detail;
    }

    @Override
    public Integer getWebViewResId() {
        return cz.sysazo.chmu.basic.R.id.webview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // remove observer
        viewModel.results.removeObservers(this);
        viewCache.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // show suggestion shadow on pre-21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findCachedView(ViewIds.suggest_list_shadow).setVisibility(View.VISIBLE);
        }

        // load selected warning detail
        if (getArguments() != null) {
            WebView webView = getActiveWebView();
            if (webView != null) {
                webView.loadUrl(
                        ForecastApi.companion.buildWarningDetailUrl(
                                getArguments().getInt("orp_id"),
                                getArguments().getBoolean("force_refresh"))
                );
            }
        }

        // set text changed listener
        ((EditText)
                // find search edit text
                findCachedView(ViewIds.search_edit)
                // attach text changed listener
        ).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int
                    count, int after) {
                // not implemented
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not implemented
            }

            @Override
            public void afterTextChanged(Editable s) {
                // skip if search was suppressed
                if (suppressSearch) {
                    // Clearing here means only the single text change right after a suggestion
                    // click is skipped.
                    suppressSearch = false;
                    return;
                }

                // check if string contains anything
                boolean isEmpty = s.length() == 0;
                if (!isEmpty) {
                    // show suggestion panel
                    findCachedView(ViewIds.suggest_panel).setVisibility(View.VISIBLE);
                    // stop observing previous results
                    viewModel.results.removeObservers(getViewLifecycleOwner());
                    // fetch suggestions and display them when ready
                    viewModel.searchLocalities(s.toString()).observe(getViewLifecycleOwner(), (Observer<PagedList<LocalityItem>>) result -> {
                        // display suggestions
                        suggestAdapter.submitList(result);
                    });
                } else {
                    // hide suggestion panel
                    findCachedView(ViewIds.suggest_panel).setVisibility(View.GONE);
                    // stop observing suggestions
                    viewModel.results.removeObservers(getViewLifecycleOwner());
                    // reset suggestions
                    suggestAdapter.submitList(null);
                }
            }
        });

        // configure suggestion list and autocomplete adapters

        // vertical layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // attach layout manager
        RecyclerView suggestList = (RecyclerView) findCachedView(ViewIds.suggest_list);
        suggestList.setLayoutManager(llm);

        // optimize space
        ((RecyclerView) findCachedView(ViewIds.suggest_list))
                .setHasFixedSize(true);

        // set adapter
        ((RecyclerView) findCachedView(ViewIds.suggest_list))
                .setAdapter(suggestAdapter);

        // set locality selection listener
        suggestAdapter.setOnItemClickListener(new SuggestionAdapter.OnLocalityClickListener() {
            // Order matters: suppressSearch must be set before setText, otherwise the watcher
            // treats the name as a typed query and shows the panel again.
            @Override
            public void onLocalityClick(LocalityItem item) {
                // prevent search panel popup
                suppressSearch = true;
                // set name to search view
                ((EditText) findCachedView(ViewIds.search_edit)).setText(item.name);
                // accept text input
                findCachedView(ViewIds.search_panel).requestFocus();
                // hide suggestion panel
                findCachedView(ViewIds.suggest_panel).setVisibility(View.GONE);

                // hide keyboard if shown
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Keyboard.hideKeyboard(activity);
                }

                // load warnings for selected locality
                if (item.csuCode != null) {
                    // Localities without a csuCode only fill the search field and leave the page
                    // as it is; this load never forces a refresh.
                    int orpId = item.csuCode.intValue();
                    WebView webView = getActiveWebView();
                    if (webView != null) {
                        webView.loadUrl(ForecastApi.companion.buildWarningDetailUrl(orpId, false));
                    }
                }
            }
        });

        // set click listener on suggestion panel to close it
        findCachedView(ViewIds.suggest_panel).setOnClickListener(v -> hideSuggestions(WarningsDetailFragment.this, v));

        // assign search view listeners
        findCachedView(ViewIds.clear_button).setOnClickListener(v -> clearSearch(WarningsDetailFragment.this, v));
    }

    /**
     * Hide suggestion panel when clicked outside.
     *
     * @param view Clicked view.
     */
    public static final void hideSuggestions(
            WarningsDetailFragment fragment, View view) {
        // Only hides the panel; the typed text and the suggestion list stay as they are.
        fragment.findCachedView(ViewIds.suggest_panel).setVisibility(View.GONE);
    }

    /**
     * Clear search removing all text, restoring initial state.
     *
     * @param v Clicked view.
     */
    public static final void clearSearch(WarningsDetailFragment fragment, View v) {
        // clear text
        ((EditText) fragment.findCachedView(ViewIds.search_edit)).getText().clear();

        // accept text input
        fragment.findCachedView(ViewIds.search_panel).requestFocus();

        // hide keyboard if shown
        FragmentActivity activity = fragment.getActivity();
        // The cleared text has already fired afterTextChanged with empty input, which hid the
        // panel and reset the suggestions.
        if (activity != null) {
            Keyboard.hideKeyboard(activity);
        }
    }

    /**
     * Views by id, filled lazily by findCachedView and emptied in onDestroyView and
     * clearViewCache, so views of a dropped layout are not returned.
     */
    public Map<Integer, View> viewCache
            = new LinkedHashMap<>();

    /**
     * Returns null when there is no root view or it has no view with this id.
     */
    public View findCachedView(int id) {
        View cached = viewCache.get(id);
        // Misses are never stored, so a later call looks the id up again.
        if (cached == null) {
            View root = getView();
            if (root != null) {
                cached = root.findViewById(id);
                if (cached != null) {
                    viewCache.put(id, cached);
                    return cached;
                }
            }
            return null;
        }
        return cached;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }
}
