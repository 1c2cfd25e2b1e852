/*
 * Draws a home-screen forecast widget from the per-widget values that WidgetPrefs loads, and keeps
 * a background refresh scheduled through WidgetRefreshScheduler. updateWidget builds a RemoteViews
 * in steps: theme colors and background, a tinted warning icon for the stored level, a weather
 * icon found by name, two click intents and device-specific text sizes. It then pushes the views
 * to AppWidgetManager. The lifecycle callbacks start or cancel the refresh, and onDeleted clears a
 * removed widget's preference keys. onReceive handles two custom broadcast actions and passes
 * every other action to the base class.
 */
package cz.sysazo.chmu.basic.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DetailActivity
import cz.sysazo.chmu.basic.activity.DrawerActivity

import app.data.prefs.WidgetPrefs
import app.forecast.view.WarningsDetailFragment
import app.widget.WarningLevel
import app.widget.refresh.WidgetRefreshScheduler
import app.widget.UpdateAllWidgetsAction

import mu.KLoggable
import mu.KLogger
import mu.KotlinLogging

import org.slf4j.LoggerFactory

/**
 * Implementation of App Widget functionality.
 */
class ForecastWidgetProvider : AppWidgetProvider(), KLoggable {

    override val logger: KLogger = logger()

    /**
     * The callbacks below log through this field.
     */
    val log: KLogger = logger()

    companion object {

        // Returns the ids of every placed instance of this provider, or an empty array when none
        // is on the home screen.
        fun getWidgetIds(context: Context): IntArray {
            val widgetManager = AppWidgetManager.getInstance(context)

            // Retrieve the identifiers for the instances of your widget.
            return widgetManager.getAppWidgetIds(
                ComponentName(
                    context.packageName,
                    ForecastWidgetProvider::class.java.name
                )
            )
        }

        fun updateWidget(context: Context, appWidgetId: Int) {
            val views: RemoteViews
            // Both branches inflate the same layout and differ only in colors and background. Dark
            // uses plain white text, while light uses the app's color resources for each text
            // view.
            if (WidgetPrefs(context).loadWidgetItem(appWidgetId).darkTheme) {
                // Construct the RemoteViews object
                views = RemoteViews(context.packageName, R.layout.widget_forecast)
                val textColor = ContextCompat.getColor(context, android.R.color.white)
                views.setTextColor(R.id.tv_now_temperature, textColor)
                views.setTextColor(R.id.tv_temperature, textColor)
                views.setTextColor(R.id.tv_city, textColor)
                views.setTextColor(R.id.tc_date, textColor)
                views.setTextColor(R.id.tc_time, textColor)
                // RemoteViews cannot call view methods directly, so the background is set by
                // naming the setter as a string that the host invokes on the root layout.
                views.setInt(R.id.ll_widget, "setBackgroundResource", R.drawable.bg_widget_dark_rounded)
            } else {
                // Construct the RemoteViews object
                views = RemoteViews(context.packageName, R.layout.widget_forecast)
                views.setTextColor(
                    R.id.tv_now_temperature,
                    ContextCompat.getColor(context, R.color.widget_temp_now)
                )
                views.setTextColor(
                    R.id.tv_temperature,
                    ContextCompat.getColor(context, R.color.widget_temp_avg)
                )
                views.setTextColor(
                    R.id.tv_city,
                    ContextCompat.getColor(context, R.color.widget_temp_now))
                views.setTextColor(
                    R.id.tc_date,
                    ContextCompat.getColor(context, R.color.widget_temp_now))
                views.setTextColor(
                    R.id.tc_time,
                    ContextCompat.getColor(context, R.color.widget_temp_now))
                views.setInt(R.id.ll_widget, "setBackgroundResource", R.drawable.bg_widget_light_rounded)
            }
            // The same per-widget item is loaded again here for the data fields used below.
            val widgetItem = WidgetPrefs(context).loadWidgetItem(appWidgetId)
            // stored warning level: 0 basic, 1 yellow, 2 orange, 3 red, anything else none
            val warningLevel = when (widgetItem.warning) {
                0 -> WarningLevel.BASIC
                1 -> WarningLevel.YELLOW
                2 -> WarningLevel.ORANGE
                3 -> WarningLevel.RED
                else -> WarningLevel.NONE
            }
            // NONE hides the icon, and every other level calls setWarningIcon, which also makes it
            // visible again. BASIC follows the theme so the icon contrasts with the background:
            // white on dark, warning black on light.
            when (warningLevel) {
                WarningLevel.NONE -> {
                    views.setViewVisibility(R.id.iv_warning, View.GONE)
                }
                WarningLevel.BASIC -> {
                    setWarningIcon(context, views, if (widgetItem.darkTheme) android.R.color.white else R.color.warning_black)
                }
                WarningLevel.YELLOW -> {
                    setWarningIcon(context, views, R.color.marigold_yellow)
                }
                WarningLevel.ORANGE -> {
                    setWarningIcon(context, views, R.color.pumpkin_orange)
                }
                WarningLevel.RED -> {
                    setWarningIcon(context, views, R.color.warning_red)
                }
            }

            //click warning
            val orpId = widgetItem.localityItem.csuCode ?: -1
            // Opens DetailActivity hosting WarningsDetailFragment for the widget's locality code,
            // which is -1 when csuCode is null, and asks it to refresh.
            val warningIntent = DetailActivity.createIntent(context, WarningsDetailFragment::class.java.name,
                Bundle().apply {
                    putInt("orp_id", orpId)
                    putBoolean("force_refresh", true)
                })
            // Using appWidgetId as the request code gives each widget its own PendingIntent.
            // FLAG_CANCEL_CURRENT replaces any earlier one so the new extras take effect, and
            // FLAG_IMMUTABLE is added only on API 23 and above.
            val warningPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                warningIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT)
            views.setOnClickPendingIntent(R.id.iv_warning, warningPendingIntent)

            //city
            views.setTextViewText(R.id.tv_city, widgetItem.localityItem.name)
            //temperature now
            views.setTextViewText(R.id.tv_now_temperature, "${widgetItem.temperatureNow}°")
            //temperature range
            views.setTextViewText(
                R.id.tv_temperature, "${widgetItem.temperatureFirst}°/${widgetItem.temperatureSecond}°")
            //weather icon
            val weatherIcon = widgetItem.weatherIcon
            val night = widgetItem.isNight
            // Only icon codes 1 to 21 and 31 have a night variant. For example, code 5 at night
            // gives "ic_weather_5_n", while code 25 at night stays "ic_weather_25".
            val nightSuffix = if (night && (weatherIcon in 1..21 || weatherIcon == 31)) "_n" else ""
            val iconName = "ic_weather_${weatherIcon}$nightSuffix"
            // getIdentifier returns 0 when no drawable has that name, and then the image view
            // keeps whatever it showed before.
            val iconId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
            if (iconId != 0) {
                // Below API 23, vector drawables are loaded through VectorDrawableCompat. The
                // drawable is turned into a bitmap because RemoteViews is given a bitmap here.
                val drawable = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    VectorDrawableCompat.create(context.resources, iconId, context.theme)
                } else {
                    context.resources.getDrawable(iconId, context.theme)
                }
                // The non-null assertion throws if the drawable could not be created; that throw
                // is not inside the try below.
                views.setImageViewBitmap(R.id.iv_now_weather_image, drawable!!.toBitmap())
            }

            //main app intent
            val topPendingIntent = Intent(context, DrawerActivity::class.java).apply {
                // NEW_TASK is needed because the activity starts from outside any activity, and
                // CLEAR_TASK replaces an existing task so the locality extra is applied to a fresh
                // screen. This intent targets a different activity from the warning intent, so
                // sharing the request code does not make the two PendingIntents collide.
                putExtra("locality_id", widgetItem.localityItem.id)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }.let {
                PendingIntent.getActivity(context, appWidgetId,
                    it, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT)
            }
            views.setOnClickPendingIntent(R.id.ll_widget, topPendingIntent)

            // On devices whose manufacturer reads "samsung", fixed sp sizes override the sizes
            // from the layout. toLowerCase uses the default locale.
            if ("samsung" == Build.MANUFACTURER.toLowerCase()) {
                views.setTextViewTextSize(R.id.tv_city, TypedValue.COMPLEX_UNIT_SP, 16f)
                views.setTextViewTextSize(R.id.tc_date, TypedValue.COMPLEX_UNIT_SP, 16f)
                views.setTextViewTextSize(R.id.tc_time, TypedValue.COMPLEX_UNIT_SP, 16f)
                views.setTextViewTextSize(R.id.tv_temperature, TypedValue.COMPLEX_UNIT_SP, 22f)
                views.setTextViewTextSize(R.id.tv_now_temperature, TypedValue.COMPLEX_UNIT_SP, 42f)
            }

            // Instruct the widget manager to update the widget
            try {
                // A RemoteException is dropped silently. Any other runtime exception is logged
                // with its stack trace, under a logger name built from the companion object's
                // string form.
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            } catch (e: RemoteException) {
                // The widget host process has died; there is nothing to update
            } catch (e: RuntimeException) {
                KotlinLogging.logger(LoggerFactory.getLogger("ForecastWidgetProvider$this"))
                    .error { e.stackTraceToString() }
            }
        }

        // Loads ic_warning, then wraps and mutates it before tinting so the tint does not alter
        // the drawable state shared with other uses of the resource. The icon is then rendered to
        // a bitmap and shown.
        fun setWarningIcon(context: Context, views: RemoteViews, color: Int) {
            val drawable = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                VectorDrawableCompat.create(context.resources, R.drawable.ic_warning, context.theme)
            } else {
                context.resources.getDrawable(R.drawable.ic_warning, context.theme)
            }!!
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(context, color))

            views.setImageViewBitmap(R.id.iv_warning, wrappedDrawable.toBitmap())
            views.setViewVisibility(R.id.iv_warning, View.VISIBLE)
        }
    }

    /**
     * Schedules the periodic refresh with false as its flag, then redraws each requested widget
     * id. A null context skips both steps, and a null id array skips the redraw.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        log.debug { "onUpdate event" }
        context?.let { scheduler.scheduleRefresh(it, false) }
        appWidgetIds?.let {
            for (appWidgetId in appWidgetIds) {
                context?.let { updateWidget(it, appWidgetId) }
            }
        }
    }

    /**
     * Runs when the first instance of this widget is placed, and schedules the refresh with the
     * same flag as onUpdate.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        log.debug { "onEnabled event" }
        context?.let { scheduler.scheduleRefresh(it, false) }
    }

    /**
     * Runs when the last instance is removed, and cancels the refresh.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        log.debug { "onDisabled event" }
        context?.let { scheduler.cancelRefresh(it) }
    }

    /**
     * For each removed id, these listed keys are removed from the default shared preferences, and
     * any other key for that widget stays. Each id gets its own editor, and apply() writes
     * asynchronously.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        log.debug { "onDeleted event" }
        if (context != null && appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                    remove("locality_id_widget_$appWidgetId")
                    remove("locality_orp_widget_$appWidgetId")
                    remove("locality_name_widget_$appWidgetId")
                    remove("locality_col_index_$appWidgetId")
                    remove("locality_row_index_$appWidgetId")
                    remove("temperature_now_widget_$appWidgetId")
                    remove("temperature_first_widget_$appWidgetId")
                    remove("temperature_second_widget_$appWidgetId")
                    remove("weather_icon_$appWidgetId")
                    remove("is_night_$appWidgetId")
                    remove("dark_theme_widget_$appWidgetId")
                    remove("warning_$appWidgetId")
                    apply()
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        log.debug { "onReceive event - action: ${intent?.action}" }
        // The update action redraws every instance of this provider with the same id lookup as
        // getWidgetIds. It needs a non-null context.
        if (intent?.action == "cz.sysazo.chmu.action_update_widget") {
            log.debug { "onReceive event: cz.sysazo.chmu.action_update_widget" }
            if (context != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                log.debug(UpdateAllWidgetsAction.INSTANCE)
                // Retrieve the widget IDs for this provider
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        context.packageName,
                        ForecastWidgetProvider::class.java.name))
                // Update all widgets for this provider
                widgetIds.forEach { widgetId ->
                    updateWidget(context, widgetId)
                }
            }
        } else if (intent?.action == "cz.sysazo.chmu.action_restart_widget_scheduler") {
            log.debug { "onReceive event: cz.sysazo.chmu.action_restart_widget_scheduler" }
            // The restart action reschedules the refresh with true, unlike the false used by the
            // lifecycle callbacks.
            context?.let { scheduler.scheduleRefresh(context, true) }
        } else {
            // Only unhandled actions reach the base class, which dispatches the standard widget
            // broadcasts to onUpdate, onEnabled, onDisabled and onDeleted.
            super.onReceive(context, intent)
        }
    }

    /**
     * Property initializers run in declaration order while the object is constructed, so this
     * field is set before any callback uses it, even though it is declared last.
     */
    val scheduler = WidgetRefreshScheduler()

}
