/*
 * Shows a six-day forecast as two blocks, the first two days and the next four, each fed by its
 * own data, error and loading LiveData in a fragment-scoped ForecastWeekPageViewModel.
 * onActivityCreated creates both view models, registers observers and sets the locality. The
 * observers route data to showFirstTwo and showNextFour, errors to the matching error method, and
 * loading flags to one shared progress bar. Both show methods pick days from the current
 * Europe/Prague clock, moving a day ahead from 17:00. rebind redraws held data during that hour,
 * and view lookups go through cachedViews.
 */
package app.forecast.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.resources.ViewIds;
import app.geo.ErrorCodeException;
import app.viewmodel.ForecastWeekPageViewModel;
import app.viewmodel.MainViewModel;

import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwo;
import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwoItem;
import cz.sysazo.chmu.basic.data.entity.ForecastNextFour;
import cz.sysazo.chmu.basic.data.entity.ForecastNextFourItem;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.view.ForecastFirstTwoItemView;
import cz.sysazo.chmu.basic.view.ForecastNextFourItemView;

import androidx.lifecycle.ViewModelProvider;

import mu.KLogger;
import mu.KotlinLogging;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * hasError, canRefresh, rebind and reload return false or do nothing until onActivityCreated has
 * set viewModel.
 */
public final class ForecastWeekPageFragment extends AutoRefreshFragment {
    public ForecastWeekPageViewModel viewModel;
    public MainViewModel mainViewModel;
    public final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());

    /**
     * Drops every cached view reference; onDestroyView calls it so lookups after a new
     * onCreateView search the new view hierarchy.
     */
    @Override
    public void clearViewCache() {
        cachedViews.clear();
    }

    /**
     * Maps a view id to the view found for it; filled only by findViewCached on a hit, and emptied
     * by clearViewCache.
     */
    public Map<Integer, View> cachedViews = new LinkedHashMap<>();

    /**
     * Returns null when there is no view or the id isn't found. Misses aren't cached, so a later
     * call tries again.
     */
    public View findViewCached(int id) {
        View view = cachedViews.get(id);
        if (view == null) {
            // getView() is null before onCreateView returns and after the view is destroyed, so
            // the lookup then yields null without caching anything.
            if (getView() != null) {
                view = getView().findViewById(id);
                if (view != null) {
                    cachedViews.put(id, view);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewModel.getFirstTwoData().removeObservers(ForecastWeekPageFragment.this);
        viewModel.nextFourData.removeObservers(ForecastWeekPageFragment.this);
        viewModel.getErrorFirstTwo().removeObservers(ForecastWeekPageFragment.this);
        viewModel.errorNextFour.removeObservers(ForecastWeekPageFragment.this);
        viewModel.getLoadingFirstTwo().removeObservers(ForecastWeekPageFragment.this);
        viewModel.loadingNextFour.removeObservers(ForecastWeekPageFragment.this);
        mainViewModel.selectedLocalityData.removeObservers(ForecastWeekPageFragment.this);
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(cz.sysazo.chmu.basic.R.layout.fragment_forecast_week_page, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public String getTitle() {
        // Example: ("A", "  ") yields "A", while ("A", "B") yields "B".
        Pair<String, String> title = mainViewModel.getTitle();
        CharSequence second = title.getSecond();
        // Uses the second part unless it is null or blank, and the first part otherwise.
        return second == null || StringsKt.isBlank(second) ? title.getFirst() : title.getSecond();
    }

    @Override
    public boolean hasError() {
        // False while viewModel is unset; otherwise true when either block's error LiveData holds
        // a throwable, even if the other block loaded.
        return viewModel != null && (viewModel.getErrorFirstTwo().getValue() != null || viewModel.errorNextFour.getValue() != null);
    }

    @Override
    public boolean canRefresh() {
        // Refreshing becomes possible only once onActivityCreated has created viewModel.
        return viewModel != null;
    }

    @Override
    public void rebind(Calendar forCalendar) {
        if (viewModel == null) {
            return;
        }
        // the shown days shift at 17:00
        if (forCalendar.get(Calendar.HOUR_OF_DAY) == 17) {
            // The message is passed as a function, which KLogger evaluates only when debug logging
            // is enabled.
            logger.debug(RebindTag.INSTANCE);
            // Only the hour of forCalendar is checked, so any time from 17:00 to 17:59 qualifies;
            // held values are redrawn without reloading, and the show methods recompute days from
            // the current clock, not from forCalendar.
            ForecastFirstTwo forecastFirstTwo = viewModel.getFirstTwoData().getValue();
            if (forecastFirstTwo != null) {
                showFirstTwo(forecastFirstTwo);
            }
            ForecastNextFour forecastNextFour = viewModel.nextFourData.getValue();
            if (forecastNextFour != null) {
                showNextFour(forecastNextFour);
            }
        }
    }

    @Override
    public void reload() {
        if (viewModel == null) {
            return;
        }
        // The first-two load needs areaIndex, so while it is null only the four-day block reloads.
        if (viewModel.areaIndex != null) {
            viewModel.loadDataFirstTwo(viewModel.areaIndex);
        }
        viewModel.loadDataNextFour();
    }

    @Override
    public KLogger getRefreshLogger() {
        return logger;
    }

    /**
     * Null values are ignored. The bar is shared, so it changes here only when the four-day load
     * is not running: if next-four is still true when first-two turns false, the bar stays until
     * onNextFourLoadingChanged hides it.
     */
    public final void onFirstTwoLoadingChanged(Boolean loading) {
        if (loading == null) {
            return;
        }
        if (!Boolean.TRUE.equals(viewModel.loadingNextFour.getValue()))
            setProgressVisible(loading);
    }

    /**
     * Mirror of onFirstTwoLoadingChanged: the bar is touched only while the first-two load is not
     * true.
     */
    public final void onNextFourLoadingChanged(Boolean loading) {
        if (loading == null) {
            return;
        }
        if (!Boolean.TRUE.equals(viewModel.getLoadingFirstTwo().getValue()))
            setProgressVisible(loading);

    }

    /**
     * Null values leave the current display unchanged; the same holds for the three handlers
     * below.
     */
    public final void onFirstTwoLoaded(ForecastFirstTwo forecastFirstTwo) {
        if (forecastFirstTwo == null) {
            return;
        }
        this.showFirstTwo(forecastFirstTwo);
    }

    public final void onNextFourLoaded(ForecastNextFour forecastNextFour) {
        if (forecastNextFour == null) {
            return;
        }
        this.showNextFour(forecastNextFour);
    }

    public final void onFirstTwoError(Throwable error) {
        if (error == null) {
            return;
        }
        showFirstTwoError(error);
    }

    public final void onNextFourError(Throwable error) {
        if (error == null) {
            return;
        }
        showNextFourError(error);
    }

    /**
     * Only asks MainViewModel to select its inside locality; this page follows that selection only
     * when it observes selectedLocalityData, which happens for a current-locality argument.
     */
    public final void onLocationButtonClicked(View view) {
        mainViewModel.selectInsideLocality();
    }

    /**
     * Observer target for selectedLocalityData; forwards each selected locality to this page's
     * view model.
     */
    public static final void selectLocality(ForecastWeekPageFragment fragment, LocalityItem locality) {

        fragment.viewModel.setLocality(locality);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocalityItem localityItem;
        // The "locality" argument is optional; without arguments the locality stays null and is
        // passed on as null.
        Bundle args = getArguments();
        if (args != null) {
            localityItem = args.getParcelable("locality");
        } else {
            localityItem = null;
        }
        // viewModel is scoped to this fragment and mainViewModel to the activity, so the selected
        // locality is shared across the activity.
        this.viewModel = new ViewModelProvider(this).get(ForecastWeekPageViewModel.class);
        this.mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        // Observers are bound to the view lifecycle, so LiveData delivers to them only while the
        // view is started and drops them when it is destroyed.
        viewModel.getLoadingFirstTwo().observe(getViewLifecycleOwner(), (Boolean loading) -> onFirstTwoLoadingChanged(loading));
        viewModel.loadingNextFour.observe(getViewLifecycleOwner(), (Boolean loading) -> onNextFourLoadingChanged(loading));
        viewModel.getFirstTwoData().observe(getViewLifecycleOwner(), (ForecastFirstTwo forecastFirstTwo) -> onFirstTwoLoaded(forecastFirstTwo));
        viewModel.nextFourData.observe(getViewLifecycleOwner(), (ForecastNextFour forecastNextFour) -> onNextFourLoaded(forecastNextFour));
        viewModel.getErrorFirstTwo().observe(getViewLifecycleOwner(), (Throwable error) -> onFirstTwoError(error));
        viewModel.errorNextFour.observe(getViewLifecycleOwner(), (Throwable error) -> onNextFourError(error));
        // Only a current-locality argument follows later selections in MainViewModel; other pages
        // keep the locality they were created with.
        if (localityItem != null && localityItem.isCurrentLocality()) {
            mainViewModel.selectedLocalityData.observe(getViewLifecycleOwner(), (LocalityItem locality) -> selectLocality(this, locality));
        }
        if (localityItem != null && localityItem.isCurrentLocality()) {
            // A current-locality page starts from the selection MainViewModel already holds and
            // falls back to the argument when none is set.
            viewModel.setLocality(mainViewModel.selectedLocalityData.getValue() != null ? mainViewModel.selectedLocalityData.getValue() : localityItem);
        } else {
            viewModel.setLocality(localityItem);
        }
        // The layout must contain this view as a FloatingActionButton; findViewCached returns null
        // otherwise and the next call would throw.
        FloatingActionButton fab = ((FloatingActionButton) findViewCached(ViewIds.fab_actual_location));
        fab.setOnClickListener((View view) -> onLocationButtonClicked(view));
    }


    public final void showFirstTwo(ForecastFirstTwo forecastFirstTwo) {
        // Returns quietly when no view exists, so data arriving after the view is gone is dropped.
        if (getView() == null) {
            return;
        }
        List<ForecastFirstTwoItem> items;
        if (forecastFirstTwo.dayForecast != null && !forecastFirstTwo.dayForecast.isEmpty()) {
            // Reference instant: today, or tomorrow from 17:00, at hour 12 with current minutes
            // and seconds kept. Example: at 18:30 on day D it is D+1 12:30; at 10:05 it is D
            // 12:05.
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
            // from 17:00 on the first shown day is tomorrow
            if (today.get(Calendar.HOUR_OF_DAY) >= 17) {
                today.add(Calendar.DAY_OF_MONTH, 1);
            }
            today.set(Calendar.HOUR_OF_DAY, 12);
            items = forecastFirstTwo.dayForecast;
            // Scans back from the newest item to the latest one dated at or before the reference
            // and shows it with its successor, or with null if it is last. Example: items at D,
            // D+1, D+2 noon and reference D+1 12:30 pick D+1 and D+2.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (today.getTimeInMillis() >= items.get(i).time.getTime()) {
                    items = CollectionsKt.listOf(items.get(i), items.size() > i + 1 ? items.get(i + 1) : null );
                    break;
                }
                // Reached only when item 0 is also later than the reference, so nothing can be
                // shown yet.
                if (i == 0) {
                    items = CollectionsKt.listOf(null, null);
                }
            }
        } else {
            items = CollectionsKt.listOf(null, null);
        }

        ForecastFirstTwoItem item1 = items.get(0);
        ForecastFirstTwoItem item2 = items.get(1);
        // One non-null day is enough to show the block; a missing second day is bound to day_2 as
        // null.
        if (item1 != null || item2 != null) {
            ((TextView) findViewCached(ViewIds.error_message_first_two)).setVisibility(View.GONE);
            ((Group) findViewCached(ViewIds.data_layout_first_two)).setVisibility(View.VISIBLE);
            ((ForecastFirstTwoItemView) findViewCached(ViewIds.day_1)).bindFirstTwoItem(item1);
            ((ForecastFirstTwoItemView) findViewCached(ViewIds.day_2)).bindFirstTwoItem(item2);
        } else {
            // No showable day is reported as code 404 so showFirstTwoError picks the block's own
            // message instead of the server error.
            this.showFirstTwoError(new ErrorCodeException(404, "", null));
        }
    }

    public final void showNextFour(ForecastNextFour forecastNextFour) {
        if (getView() == null) {
            return;
        }
        List<ForecastNextFourItem> items;
        if (forecastNextFour.dayForecast != null && !forecastNextFour.dayForecast.isEmpty()) {
            // The reference starts where the two-day block ends: 2 days ahead before 17:00, 3 from
            // 17:00, at hour 12 with current minutes kept. Example: at 10:05 on D it is D+2 12:05.
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
            today.add(Calendar.DAY_OF_MONTH, today.get(Calendar.HOUR_OF_DAY) < 17 ? 2:3);
            today.set(Calendar.HOUR_OF_DAY, 12);
            items = forecastNextFour.dayForecast;
            // Same backward scan as showFirstTwo, taking up to four items from the latest one
            // dated at or before the reference. Example: five items and a match at i = 3 give
            // subList(3, 5), two days.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (today.getTimeInMillis() >= items.get(i).date.getTime()) {
                    items = items.subList(i, Math.min(i+4,items.size())); // skip first two days
                    break;
                }
                if (i == 0) {
                    // Every item is dated after the reference, leaving nothing to show.
                    items = CollectionsKt.emptyList();
                }

            }
        } else {
            items = CollectionsKt.emptyList();
        }
        // An empty result, from missing data or no match, takes the 404 path; slots past the end
        // of a shorter list are bound as null by getOrNull.
        if (items.isEmpty()) {
            this.showNextFourError(new ErrorCodeException(404, "", null));
        } else {
            ((TextView) findViewCached(ViewIds.error_message_next_four)).setVisibility(View.GONE);
            ((Group) findViewCached(ViewIds.data_layout_next_four)).setVisibility(View.VISIBLE);
            ((ForecastNextFourItemView) findViewCached(ViewIds.day_3)).bindNextFourItem(CollectionsKt.getOrNull(items, 0));
            ((ForecastNextFourItemView) findViewCached(ViewIds.day_4)).bindNextFourItem(CollectionsKt.getOrNull(items, 1));
            ((ForecastNextFourItemView) findViewCached(ViewIds.day_5)).bindNextFourItem(CollectionsKt.getOrNull(items, 2));
            ((ForecastNextFourItemView) findViewCached(ViewIds.day_6)).bindNextFourItem(CollectionsKt.getOrNull(items, 3));
        }
    }

    /**
     * Hides the data group as INVISIBLE, keeping its layout space, then picks text by cause: code
     * 404 from ErrorCodeException gives the block's own message, any other throwable the server
     * error.
     */
    public final void showFirstTwoError(Throwable throwable) {
        ((Group) findViewCached(ViewIds.data_layout_first_two)).setVisibility(View.INVISIBLE);
        if (throwable instanceof ErrorCodeException && ((ErrorCodeException) throwable).code == 404) {
            ((TextView) findViewCached(ViewIds.error_message_first_two)).setText(cz.sysazo.chmu.basic.R.string.error_aladin_forecast_first_two);
        } else {
            ((TextView) findViewCached(ViewIds.error_message_first_two)).setText(cz.sysazo.chmu.basic.R.string.error_server);
        }
        ((TextView) findViewCached(ViewIds.error_message_first_two)).setVisibility(View.VISIBLE);
    }

    /**
     * Same as showFirstTwoError, for the four-day block and its own views.
     */
    public final void showNextFourError(Throwable throwable) {
        ((Group) findViewCached(ViewIds.data_layout_next_four)).setVisibility(View.INVISIBLE);
        if (throwable instanceof ErrorCodeException && ((ErrorCodeException) throwable).code == 404) {
            ((TextView) findViewCached(ViewIds.error_message_next_four)).setText(cz.sysazo.chmu.basic.R.string.error_aladin_forecast_next_four);
        } else {
            ((TextView) findViewCached(ViewIds.error_message_next_four)).setText(cz.sysazo.chmu.basic.R.string.error_server);
        }
        ((TextView) findViewCached(ViewIds.error_message_next_four)).setVisibility(View.VISIBLE);
    }

    /**
     * Hidden means GONE, so the bar takes no layout space while idle.
     */
    public final void setProgressVisible(boolean visible) {
        if (visible) {
            ((ProgressBar) findViewCached(ViewIds.progress_bar)).setVisibility(View.VISIBLE);
        } else {
            ((ProgressBar) findViewCached(ViewIds.progress_bar)).setVisibility(View.GONE);
        }
    }
}
