/*
 * Shows today's forecast for one locality: the current hour's icon, text and temperature, two
 * surrounding-hour temperatures, and a list of up to 24 hourly rows. onActivityCreated wires the
 * views, gets a page view model scoped to this fragment and a main view model scoped to the
 * activity, observes the page model's loading, weather and error values, and hands it the starting
 * locality. Weather updates flow to bindCurrentWeather and bindHourForecast, while errors and
 * missing current data go to showError, which swaps the data layout for a message. View lookups go
 * through a cache that is emptied when the view is destroyed. The active area index and title are
 * written to preferences when the page becomes ready and on some locality changes.
 */
package app.forecast.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Pair;
import kotlin.text.StringsKt;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.activity.DetailActivity;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.entity.WeatherToday;
import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

import app.geo.ErrorCodeException;
import app.geo.GridIndex;
import app.data.prefs.LocalityException;
import app.data.prefs.LocalityPrefs;
import app.location.ForecastKt;
import app.viewmodel.MainViewModel;
import app.viewmodel.TodayPageViewModel;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;

import mu.KLoggable;
import mu.KLogger;
import mu.KotlinLogging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Besides the fragment hooks, it overrides four refresh hooks: canRefresh, rebind, reload and
 * hasError. Each of them checks for a page view model that has not been created yet.
 */
public final class TodayPageFragment extends AutoRefreshFragment implements KLoggable {

    /**
     * Named after the runtime class; rebind logs at debug level and the hour adapter logs missing
     * icons at error level.
     */
    public final KLogger logger = KotlinLogging.INSTANCE.logger(getClass().getName());
    /**
     * Created in onActivityCreated and null until then, which is exactly what canRefresh reports.
     */
    public TodayPageViewModel viewModel;
    /**
     * Obtained from the host activity's provider, so any fragment of that activity asking for it
     * gets the same instance; it supplies the selected locality and the title.
     */
    public MainViewModel mainViewModel;
    /**
     * Created once with the fragment, so it outlives a destroyed view; bindHourForecast replaces
     * its item list wholesale.
     */
    public final HourForecastAdapter hourAdapter = new HourForecastAdapter();

    /**
     * Maps a view id to the view found under the current root view; it must be emptied when the
     * view is destroyed, or views from the old layout would be returned.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Observer for the shared selected locality, registered only for a current-locality page. It
     * always forwards the locality to the page model, but it persists preferences only when the
     * main model reports the inside locality as selected.
     */
    public static final void onSelectedLocalityChanged(TodayPageFragment fragment, LocalityItem item) {
        fragment.viewModel.onLocalityChanged(item);
        if (fragment.mainViewModel.isSelectedInside()) {
            fragment.saveLocalityPrefs();
        }
    }

    /**
     * A null value is ignored. Starting a load hides any previous error message, while finishing
     * only hides the spinner and leaves the error and data views as the other observers set them.
     */
    public static final void onLoadingChanged(TodayPageFragment fragment, Boolean loading) {
        if (loading != null) {
            if (loading) {
                ((TextView) fragment.findViewCached(R.id.error_message)).setVisibility(View.GONE);
                ((ProgressBar) fragment.findViewCached(R.id.progress_bar)).setVisibility(View.VISIBLE);
            } else {
                ((ProgressBar) fragment.findViewCached(R.id.progress_bar)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null, so clearing the weather value keeps the last shown data; the current
     * conditions are bound before the hourly list.
     */
    public static final void onWeatherChanged(TodayPageFragment fragment, WeatherToday today) {
        if (today != null) {
            fragment.bindCurrentWeather(today);
            fragment.bindHourForecast(today);
        }
    }

    /**
     * Only a non-null error is shown. Clearing the error does not restore the data layout here;
     * that happens the next time bindCurrentWeather succeeds.
     */
    public static final void onErrorChanged(TodayPageFragment fragment, Throwable error) {
        if (error != null) {
            fragment.showError(error);
        }
    }

    /**
     * Does nothing if the fragment is detached and has no context.
     */
    public static final void onMeteogramClick(TodayPageFragment fragment, View v) {
        Context context = fragment.getContext();
        if (context != null) {
            DetailActivity.startMeteogram(context);
        }
    }

    /**
     * Only asks the shared main model to select the inside locality; this method changes nothing
     * on the page itself.
     */
    public static final void onSetActualLocation(TodayPageFragment fragment, View v) {
        fragment.mainViewModel.selectInsideLocality();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_today_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // The locality is read from the fragment arguments under the key locality, and it is null
        // when there are no arguments.
        LocalityItem selectedLocality = arguments != null ? (LocalityItem) arguments.getParcelable("locality") : null;
        // One layout manager serves both the list and the divider, so the divider orientation
        // always matches the list orientation.
        LinearLayoutManager hoursLayoutManager = new LinearLayoutManager(getContext());
        ((RecyclerView) findViewCached(R.id.rv_hours_forecast)).setLayoutManager(hoursLayoutManager);
        ((RecyclerView) findViewCached(R.id.rv_hours_forecast)).setAdapter(this.hourAdapter);
        RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.rv_hours_forecast);
        recyclerView.addItemDecoration(new DividerItemDecoration(((RecyclerView) findViewCached(R.id.rv_hours_forecast)).getContext(), hoursLayoutManager.getOrientation()));

        TextView textView = (TextView) findViewCached(R.id.tv_now_weather_text);

        textView.setSelected(true);

        ((ImageView) findViewCached(R.id.iv_meteogram)).setOnClickListener(v -> onMeteogramClick(this, v));

        ((FloatingActionButton) findViewCached(R.id.fab_actual_location)).setOnClickListener(v -> onSetActualLocation(this, v));

        // Both view models must exist before the observers below are registered and before
        // saveLocalityPrefs runs, since that method does nothing while either is null.
        this.viewModel = new ViewModelProvider(this).get(TodayPageViewModel.class);

        this.mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        // These observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are registered again on the next onActivityCreated.
        this.viewModel.loading.observe(getViewLifecycleOwner(), loading -> onLoadingChanged(this, loading));
        this.viewModel.weather.observe(getViewLifecycleOwner(), weather -> onWeatherChanged(this, weather));
        this.viewModel.error.observe(getViewLifecycleOwner(), error -> onErrorChanged(this, error));

        // Only a page for the current locality follows later changes of the shared selected
        // locality; any other page stays fixed to its argument locality.
        if (selectedLocality != null && selectedLocality.isCurrentLocality()) {
            this.mainViewModel.selectedLocalityData.observe(getViewLifecycleOwner(), locality -> onSelectedLocalityChanged(this, locality));
        }
        if (selectedLocality != null && selectedLocality.isCurrentLocality()) {
            // On a current-locality page the shared value wins when it is already set, and the
            // argument locality is the fallback; otherwise the argument, possibly null, is passed
            // as is.
            LocalityItem currentLocality = this.mainViewModel.selectedLocalityData.getValue();
            this.viewModel.onLocalityChanged(currentLocality != null ? currentLocality : selectedLocality);
        } else {
            this.viewModel.onLocalityChanged(selectedLocality);
        }
        // When the inherited resumed flag is already set, preferences are saved now, because a
        // saveLocalityPrefs call made before the view models existed would have done nothing.
        if (this.resumed) {
            saveLocalityPrefs();
        }
    }

    @Override
    public boolean canRefresh() {
        // Refreshing is allowed once the page view model exists.
        return this.viewModel != null;
    }

    @Override
    public KLogger getLogger() {
        return this.logger;
    }

    @Override
    public KLogger logger() {
        return KLoggable.DefaultImpls.logger(this);
    }

    @Override
    public KLogger logger(String name) {
        return KLoggable.DefaultImpls.logger(this, name);
    }

    @Override
    public String getTitle() {
        // Prefers the second part of the main model's title pair and falls back to the first when
        // the second is null or only whitespace; for example, a region name paired with a blank
        // string yields the region name.
        String result;
        Pair<String, String> title = this.mainViewModel.getTitle();
        String secondaryTitle = title.getSecond();
        if (secondaryTitle == null || StringsKt.isBlank(secondaryTitle)) {
            result = title.getFirst();
        } else {
            result = title.getSecond();
        }
        return result;
    }

    /**
     * Left empty, so this page adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void rebind(Calendar now) {
        // Re-runs both binders on the last weather value without loading new data, so the start of
        // the hourly list is recomputed from the device clock. The now argument is not read.
        TodayPageViewModel pageViewModel = this.viewModel;
        if (pageViewModel != null) {
            WeatherToday weather = pageViewModel.weather.getValue();
            if (weather != null) {
                logger.debug(RebindLogMessage.INSTANCE);
                bindCurrentWeather(weather);
                bindHourForecast(weather);
            }
        }
    }

    @Override
    public void reload() {
        // Reloads for the page model's current area index; if no index is set yet, nothing is
        // requested.
        TodayPageViewModel pageViewModel = this.viewModel;
        if (pageViewModel != null) {
            GridIndex gridIndex = pageViewModel.areaIndex;
            if (gridIndex != null) {
                pageViewModel.loadData(gridIndex);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewModel.weather.removeObservers(this);
        this.viewModel.error.removeObservers(this);
        this.viewModel.loading.removeObservers(this);
        this.mainViewModel.selectedLocalityData.removeObservers(this);
        // Dropping the cached views here makes lookups after the next onCreateView search the new
        // root view.
        this.viewCache.clear();
    }

    // Caches view lookups on the fragment's root view.
    public View findViewCached(int id) {
        Map<Integer, View> cache = this.viewCache;
        View result = cache.get(id);
        // A miss is not cached. With no root view, or an id that is not found, the result is null
        // and the next call searches again.
        if (result == null) {
            View fragmentView = getView();
            if (fragmentView != null && (result = fragmentView.findViewById(id)) != null) {
                cache.put(id, result);
                return result;
            }
        }
        return result;
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    public final void bindCurrentWeather(WeatherToday data) {
        // Does nothing without a root view. A missing hour list is treated as empty before the
        // current item is looked up.
        if (getView() != null) {
            List<WeatherTodayHourItem> hourForecast = data.hourForecast;
            if (hourForecast == null) {
                hourForecast = Collections.emptyList();
            }

            WeatherTodayHourItem weatherItem = ForecastKt.currentHourItem(hourForecast);

            // The surrounding pair is derived from the whole weather value, not from the local
            // list.
            Pair<WeatherTodayHourItem, WeatherTodayHourItem> surroundingHours = ForecastKt.getSurroundingHours(data);
            WeatherTodayHourItem first = surroundingHours.getFirst();
            WeatherTodayHourItem second = surroundingHours.getSecond();

            // Without a current item, or with neither surrounding hour, the page shows the message
            // that showError maps to code 404, and the method stops before touching the data
            // views.
            if ((first == null && second == null) || weatherItem == null) {
                showError(new ErrorCodeException(404, "", null));
                return;
            }
            ((TextView) findViewCached(R.id.error_message)).setVisibility(View.GONE);
            ((ConstraintLayout) findViewCached(R.id.data_layout)).setVisibility(View.VISIBLE);

            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(weatherItem.time);
            // The hour is read in the default time zone. Hours 21..23 and 0..8 count as
            // night: hour 21 is night, hour 9 is day.
            int hour = dateCal.get(Calendar.HOUR_OF_DAY);
            boolean isNight = !(9 <= hour && hour < 21);
            if (weatherItem.weatherIcon != null) {
                // The numeric code names both resources: ic_weather_ plus the code, with an _n
                // suffix at night, for the image, and weather_ plus the code for the text. For
                // code 3 at 22:00 the drawable is ic_weather_3_n; for code 25 at 22:00 it stays
                // ic_weather_25.
                int iconCode = weatherItem.weatherIcon.intValue();
                Context context = getContext();
                int iconResId;
                if (context != null) {
                    // Night variants exist only for codes 1-21 and 31
                    boolean nightIcon = isNight && ((1 <= iconCode && iconCode < 22) || iconCode == 31);
                    iconResId = context
                            .getResources()
                            .getIdentifier("ic_weather_" + iconCode + (nightIcon ? "_n" : ""), "drawable", context
                                    .getPackageName());
                } else {
                    iconResId = 0;
                }
                // getIdentifier returns 0 when no resource has that name; the image is then made
                // INVISIBLE rather than GONE, so it keeps its space in the layout.
                if (iconResId != 0) {
                    ((ImageView) findViewCached(R.id.iv_now_weather_image))
                            .setImageResource(iconResId);
                    ((ImageView) findViewCached(R.id.iv_now_weather_image)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) findViewCached(R.id.iv_now_weather_image)).setVisibility(View.INVISIBLE);
                }
                Context textContext = getContext();
                int textResId;
                if (textContext != null) {
                    textResId = textContext
                            .getResources()
                            .getIdentifier("weather_" + iconCode, "string", textContext.getPackageName());
                } else {
                    textResId = 0;
                }
                // An unknown text resource hides the text in the same way, keeping its space.
                if (textResId != 0) {
                    ((TextView) findViewCached(R.id.tv_now_weather_text)).setText(textResId);
                    ((TextView) findViewCached(R.id.tv_now_weather_text)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) findViewCached(R.id.tv_now_weather_text)).setVisibility(View.INVISIBLE);
                }
            } else {
                ((ImageView) findViewCached(R.id.iv_now_weather_image)).setVisibility(View.INVISIBLE);
                ((TextView) findViewCached(R.id.tv_now_weather_text)).setVisibility(View.INVISIBLE);
            }

            ((TextView) findViewCached(R.id.tv_now_temperature)).setText((weatherItem.temperature != null ? weatherItem.temperature.toString() : null));
            if (first != null) {
                if (first.temperature != null) {
                    ((TextView) findViewCached(R.id.tv_first_temperature)).setText(first.temperature.toString());
                    ((TextView) findViewCached(R.id.tv_first_temperature)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) findViewCached(R.id.tv_first_temperature)).setVisibility(View.INVISIBLE);
                }
            } else {
                ((TextView) findViewCached(R.id.tv_first_temperature)).setVisibility(View.INVISIBLE);
            }
            // A missing item hides its view.
            if (second != null) {
                if (second.temperature != null) {
                    ((TextView) findViewCached(R.id.tv_second_temperature)).setText(second.temperature.toString());
                    ((TextView) findViewCached(R.id.tv_second_temperature)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) findViewCached(R.id.tv_second_temperature)).setVisibility(View.INVISIBLE);
                }
            } else {
                ((TextView) findViewCached(R.id.tv_second_temperature)).setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void bindHourForecast(WeatherToday data) {
        List<WeatherTodayHourItem> hourForecast = data.hourForecast;
        if (hourForecast != null) {
            // The start hour is the current time cut down to the full hour in the Europe/Prague
            // zone, so 14:37:12.500 there becomes 14:00:00.000. Matching compares epoch
            // milliseconds, so an item matches only if its time falls exactly on that hour.
            Calendar startHour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
            startHour.set(Calendar.MINUTE, 0);
            startHour.set(Calendar.SECOND, 0);
            startHour.set(Calendar.MILLISECOND, 0);
            Iterator<WeatherTodayHourItem> it = hourForecast.iterator();
            int index = 0;
            int startIndex = 0;
            // Start the list at the current full hour, if present
            while (it.hasNext()) {
                // The first exact match wins. With no match, startIndex stays 0 and the list
                // starts at the first item.
                if (it.next().time.getTime() == startHour.getTimeInMillis()) {
                    startIndex = index;
                    break;
                }
                index++;
            }
            // With 30 items and a match at index 5 this is subList(5, 29); with 10 items and a
            // match at 3 it is subList(3, 10). The sublist is a view backed by hourForecast.
            this.hourAdapter.items = hourForecast.subList(startIndex, Math.min(startIndex + 24, hourForecast.size()));
            // A full refresh is signalled because the whole list is replaced.
            this.hourAdapter.notifyDataSetChanged();
        } else {
            // A missing hour list empties the adapter, since getItemCount counts null as zero
            // rows.
            this.hourAdapter.items = null;
            this.hourAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReady() {
        // Saves preferences each time the page becomes ready. If the view models are not created
        // yet, this saves nothing, and onActivityCreated covers that case.
        super.onReady();
        saveLocalityPrefs();
    }

    /**
     * Hides the data layout first, so any error replaces the forecast. The message is chosen by
     * type: an ErrorCodeException with code 404 gets one text, a LocalityException another, and
     * every other error gets the server message.
     */
    public final void showError(Throwable error) {
        ((ConstraintLayout) findViewCached(R.id.data_layout)).setVisibility(View.GONE);
        if ((error instanceof ErrorCodeException) && ((ErrorCodeException) error).code == 404) {
            ((TextView) findViewCached(R.id.error_message)).setText(R.string.error_aladin);
        } else if (error instanceof LocalityException) {
            ((TextView) findViewCached(R.id.error_message)).setText(R.string.no_location);
        } else {
            ((TextView) findViewCached(R.id.error_message)).setText(R.string.error_server);
        }
        ((TextView) findViewCached(R.id.error_message)).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean hasError() {
        // Reads the page model's error value directly, so this stays true until the model clears
        // that value.
        return this.viewModel != null && this.viewModel.error.getValue() != null;
    }

    /**
     * Writes two string preferences from the page model's locality store, the area index and the
     * title from getTitle. Each edit is applied asynchronously on its own.
     */
    public final void saveLocalityPrefs() {
        TodayPageViewModel vm = this.viewModel;
        if (vm != null && this.mainViewModel != null) {
            LocalityPrefs localityStore = vm.localityStore.getValue();
            GridIndex gridIndex = vm.areaIndex;
            // The index is stored as row, x, col: row 12 and col 7 give 12x7. With no index the
            // value is null, and putString with null removes the key.
            String areaIndex = gridIndex != null ? gridIndex.row + "x" + gridIndex.col : null;
            localityStore.prefs.edit().putString("locality_today_active_area_index", areaIndex).apply();
            String title = getTitle();
            vm.localityStore.getValue().prefs.edit().putString("locality_today_active_title", title).apply();
        }
    }

    /**
     * Holds only the root item view; onBindViewHolder looks up the child views again on every
     * bind.
     */
    public final class HourViewHolder extends RecyclerView.ViewHolder {
        public HourViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Shows the list set by bindHourForecast; a null list counts as no rows.
     */
    public final class HourForecastAdapter extends RecyclerView.Adapter<HourViewHolder> {
        public List<? extends WeatherTodayHourItem> items;

        @Override
        public int getItemCount() {
            List<? extends WeatherTodayHourItem> list = this.items;
            return list != null ? list.size() : 0;
        }

        @Override
        public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TodayPageFragment.this.getContext()).inflate(R.layout.item_today_hour_forecast, parent, false);
            return new HourViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HourViewHolder holder, int position) {
            List<? extends WeatherTodayHourItem> list = this.items;
            WeatherTodayHourItem weatherItem = list != null ? list.get(position) : null;
            TextView tvTime = (TextView) holder.itemView.findViewById(R.id.tv_time);
            Date date = weatherItem != null ? weatherItem.time : null;
            String timeText;
            if (date != null) {
                // Time and weekday go on two lines, with the weekday abbreviated in Czech and the
                // time in the default time zone. A new formatter is built for each bind.
                timeText = new SimpleDateFormat("HH:mm\nE", new Locale("cs", "CZ")).format(date);
            } else {
                timeText = "";
            }
            tvTime.setText(timeText);
            if ((weatherItem != null ? weatherItem.weatherIcon : null) != null) {
                Calendar dateCal = Calendar.getInstance();
                dateCal.setTime(weatherItem.time);
                int hour = dateCal.get(Calendar.HOUR_OF_DAY);
                // Same night rule as for the current weather: hours 21 to 8 are night, and the
                // hour is read in the default time zone.
                boolean isNight = !(9 <= hour && hour < 21);
                Context context = TodayPageFragment.this.getContext();
                int iconResId;
                if (context != null) {
                    int iconCode = weatherItem.weatherIcon;
                    // Night variants exist only for codes 1-21 and 31
                    boolean nightIcon = isNight && ((1 <= iconCode && iconCode < 22) || iconCode == 31);
                    iconResId = context.getResources()
                            .getIdentifier("ic_weather_" + iconCode + (nightIcon ? "_n" : ""), "drawable", context.getPackageName());
                } else {
                    iconResId = 0;
                }
                if (iconResId != 0) {
                    ((ImageView) holder.itemView.findViewById(R.id.iv_weather_image))
                            .setImageResource(iconResId);
                    ((ImageView) holder.itemView.findViewById(R.id.iv_weather_image)).setVisibility(View.VISIBLE);
                } else {
                    // A missing drawable is logged together with the item and the night flag
                    // before the image is hidden.
                    TodayPageFragment.this.logger.error(new WeatherHourErrorLambda(weatherItem, isNight));
                    ((ImageView) holder.itemView.findViewById(R.id.iv_weather_image)).setVisibility(View.INVISIBLE);
                }
            } else {
                ((ImageView) holder.itemView.findViewById(R.id.iv_weather_image)).setVisibility(View.INVISIBLE);
            }
            TextView tvTemperature = (TextView) holder.itemView.findViewById(R.id.tv_temperature);
            // The %d patterns here and for cloudiness and wind speed need integer values, and %.1f
            // for falls needs a floating value, which is rounded half up, so 1.25 shows as 1.3
            // mm/h.
            String temperatureText = String.format("%d\u00b0", weatherItem != null ? weatherItem.temperature : null);
            tvTemperature.setText(temperatureText);
            TextView tvFallsValue = (TextView) holder.itemView.findViewById(R.id.tv_falls_value);
            String fallsText = String.format("%.1f mm/h", weatherItem != null ? weatherItem.falls : null);
            tvFallsValue.setText(fallsText);

            TextView tvCloudinessValue = (TextView) holder.itemView.findViewById(R.id.tv_cloudiness_value);
            // %% prints a literal percent sign, so 40 shows as 40 %.
            String cloudinessText = String.format("%d %%", weatherItem != null ? weatherItem.cloudiness : null);
            tvCloudinessValue.setText(cloudinessText);

            if ((weatherItem != null ? weatherItem.windIcon : null) != null) {
                Context windContext = TodayPageFragment.this.getContext();
                int resId;
                if (windContext != null) {
                    Resources resources = windContext.getResources();
                    // The drawable name is ic_wind_ plus the lower-cased text of windIcon, so a
                    // text of NW looks up ic_wind_nw, while the label below shows the text
                    // unchanged.
                    String iconId = "ic_wind_" + weatherItem.windIcon.toString().toLowerCase();
                    resId = resources.getIdentifier(iconId, "drawable", windContext.getPackageName());
                } else {
                    resId = 0;
                }
                // A missing wind drawable is made GONE, collapsing its space, unlike the weather
                // image, which stays INVISIBLE.
                if (resId != 0) {
                    ((ImageView) holder.itemView.findViewById(R.id.iv_wind_direction_icon)).setImageResource(resId);
                    ((ImageView) holder.itemView.findViewById(R.id.iv_wind_direction_icon)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) holder.itemView.findViewById(R.id.iv_wind_direction_icon)).setVisibility(View.GONE);
                }
                ((TextView) holder.itemView.findViewById(R.id.tv_wind_direction_text)).setText(weatherItem.windIcon.toString());
                ((TextView) holder.itemView.findViewById(R.id.tv_wind_direction_text)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) holder.itemView.findViewById(R.id.iv_wind_direction_icon)).setVisibility(View.GONE);
                ((TextView) holder.itemView.findViewById(R.id.tv_wind_direction_text)).setVisibility(View.INVISIBLE);
            }

            TextView tvWindValue = (TextView) holder.itemView.findViewById(R.id.tv_wind_value);
            String windText = String.format("%d m/s", weatherItem != null ? weatherItem.windSpeed : null);
            tvWindValue.setText(windText);
        }
    }
}
