/*
 * Builds the widget's preview item once the weather and warning results have arrived. When the
 * weather fetch succeeded and the warning fetch did not fail, it picks the current hour's forecast
 * and its neighbouring hours, decides day or night from the hour, takes the warning level if there
 * is one, and sets the view model's widgetState. In every other case it posts the server error
 * string to errorMessage instead. It reads selectedLocality, darkTheme and the logger from the
 * view model, so selectedLocality must be set before this runs.
 */
package app.viewmodel;

import app.location.ForecastKt;
import app.widget.ForecastWidgetItem;
import app.widget.Result;

import cz.sysazo.chmu.basic.R;
import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.entity.OrpWarning;
import cz.sysazo.chmu.basic.data.entity.WeatherToday;
import cz.sysazo.chmu.basic.data.entity.WeatherTodayHourItem;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * ウィジェット設定の確定時に、天気と警報からウィジェットの表示項目を作成します
 */
@DebugMetadata(c = "cz.sysazo.chmu.basic.viewmodel.WidgetConfigurationViewModel$processForecastConfirmation$2",
        f = "WidgetConfigurationViewModel.kt",
        l = {},
        m = "invokeSuspend")
public final class ForecastConfirmationCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    // Inputs are fixed at construction; create and invoke copy them into every new instance, so
    // each run works on the same pair of results.
    public final Result<WeatherToday> weatherToday;
    public final Result<OrpWarning> orpWarning;
    public final WidgetConfigurationViewModel viewModel;

    @SuppressWarnings("unchecked")
    public ForecastConfirmationCoroutine(
            Result<WeatherToday> weatherToday,
            Result<OrpWarning> orpWarning,
            WidgetConfigurationViewModel viewModel,
            Continuation<? super ForecastConfirmationCoroutine> completion) {
        // Arity 2 matches Function2: the scope and the continuation.
        super(2, (Continuation<Object>) completion);
        this.weatherToday = weatherToday;
        this.orpWarning = orpWarning;
        this.viewModel = viewModel;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ForecastConfirmationCoroutine(weatherToday, orpWarning, viewModel, (Continuation) completion);
    }

    // Builds a fresh instance bound to the given continuation and runs its body at once; the scope
    // argument is ignored, and the result is Unit.
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object invoke(Object scope, Object continuation) {
        return new ForecastConfirmationCoroutine(weatherToday, orpWarning, viewModel, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Object invokeSuspend(Object result) {
        //天気の取得に成功し、警報の取得に失敗していない場合
        if (weatherToday instanceof Result.Success && !(orpWarning instanceof Result.Failure)) {
            WeatherToday today = (WeatherToday) ((Result.Success) weatherToday).value;
            List<WeatherTodayHourItem> hourForecast = today.hourForecast;
            // An empty list is passed when the forecast has no hour list, so currentHourItem is
            // never given null; previous and next come separately from getSurroundingHours on the
            // whole forecast.
            WeatherTodayHourItem current = ForecastKt.currentHourItem(
                    hourForecast == null ? Collections.<WeatherTodayHourItem>emptyList() : hourForecast);
            Pair<WeatherTodayHourItem, WeatherTodayHourItem> surroundingHours = ForecastKt.getSurroundingHours(today);
            WeatherTodayHourItem previous = surroundingHours.getFirst();
            WeatherTodayHourItem next = surroundingHours.getSecond();

            Date time;
            // Falls back to the device's current time when there is no current hour or it has no
            // time.
            if (current == null || (time = current.time) == null) {
                time = new Date();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            // The hour is read in the default time zone; for example 20 gives day, while both 8
            // and 21 give night.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // 9時から21時まで以外は夜
            boolean night = !(9 <= hour && hour < 21);

            // Stays -1 unless the warning result is a Success carrying a non-null warning, for
            // example when the result is neither Success nor Failure.
            int warning = -1;
            if (orpWarning instanceof Result.Success) {
                OrpWarning orp = (OrpWarning) ((Result.Success) orpWarning).value;
                if (orp != null && orp.warning != null) {
                    warning = orp.warning;
                }
            }

            // Throws NullPointerException if no locality has been selected.
            LocalityItem locality = Objects.requireNonNull(viewModel.selectedLocality);
            // setValue has to run on the main thread; a missing temperature or icon becomes 0.
            viewModel.widgetState.setValue(new ForecastWidgetItem(
                    locality,
                    current != null && current.temperature != null ? current.temperature : 0,
                    previous != null && previous.temperature != null ? previous.temperature : 0,
                    next != null && next.temperature != null ? next.temperature : 0,
                    current != null && current.weatherIcon != null ? current.weatherIcon : 0,
                    night,
                    viewModel.darkTheme,
                    warning));

            viewModel.getLogger().debug(ConfigCompletedLog.INSTANCE);
        } else {
            // postValue may be called from any thread and hands the message to the main thread.
            viewModel.errorMessage.postValue(viewModel.getStringResource(R.string.error_server));
        }
        return Unit.INSTANCE;
    }

    public static final class ConfigCompletedLog implements Function0<Object> {

        public static final ConfigCompletedLog INSTANCE = new ConfigCompletedLog();

        @Override
        public final Object invoke() {
            return "Widget configuration completed";
        }

    }
}
