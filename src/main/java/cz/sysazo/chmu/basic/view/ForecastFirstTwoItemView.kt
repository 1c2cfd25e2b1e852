/*
 * Shows one forecast entry with separate day and night weather inside this inflated
 * ConstraintLayout. bindFirstTwoItem goes through each nullable field of the item in turn, formats
 * it into its view and makes the view visible. When a field or the whole item is null, the view is
 * hidden instead. Weather and wind icons are found at runtime by building a drawable name and
 * asking getIdentifier for it, so a missing drawable hides the icon rather than failing. Each
 * child view is looked up on every access, so the layout inflated in init must contain all of
 * these ids.
 */
package cz.sysazo.chmu.basic.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.ForecastFirstTwoItem
import java.text.SimpleDateFormat
import java.util.Locale

class ForecastFirstTwoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    init {
        // Inflating in init attaches the layout's children to this view, which the findViewById
        // getters below depend on.
        inflate(context, R.layout.view_forecast_first_two_item, this)
    }

    /**
     * These are getters, not cached fields, so each use runs a fresh findViewById against the
     * inflated layout.
     */
    private val tv_day: TextView get() = findViewById(R.id.tv_day)
    private val iv_weather_day: ImageView get() = findViewById(R.id.iv_weather_day)
    private val tv_temperature_day: TextView get() = findViewById(R.id.tv_temperature_day)
    private val iv_weather_night: ImageView get() = findViewById(R.id.iv_weather_night)
    private val tv_temperature_night: TextView get() = findViewById(R.id.tv_temperature_night)
    private val tv_falls: TextView get() = findViewById(R.id.tv_falls)
    private val iv_falls: ImageView get() = findViewById(R.id.iv_falls)
    private val tv_wind_speed: TextView get() = findViewById(R.id.tv_wind_speed)
    private val iv_wind_direction_icon: ImageView get() = findViewById(R.id.iv_wind_direction_icon)
    private val tv_wind_direction: TextView get() = findViewById(R.id.tv_wind_direction)

    /**
     * A null item makes every safe-call check below fail, so all views are hidden and none of the
     * text is updated. INVISIBLE keeps each view's space in the layout, so the row keeps its
     * shape.
     */
    fun bindFirstTwoItem(firstTwoItem: ForecastFirstTwoItem?) {
        if (firstTwoItem?.time != null) {
            tv_day.visibility = View.VISIBLE
            // "EEEE" with the Czech locale gives the full lowercase weekday name, and capitalize
            // only uppercases the first letter.
            tv_day.text = firstTwoItem?.time?.let { SimpleDateFormat("EEEE", Locale("cs", "CZ")).format(it) }
                    .orEmpty().capitalize()

        } else {
            tv_day.visibility = View.INVISIBLE
        }

        if (firstTwoItem?.weatherIconDay != null) {
            // getIdentifier returns 0 when no drawable has that name, which the check below turns
            // into a hidden icon.
            val resourceIconId = this.context.resources.getIdentifier(
                    "ic_weather_${firstTwoItem.weatherIconDay}",
                    "drawable",
                    this.context.packageName
            )
            if (resourceIconId != 0) {
                iv_weather_day.setImageResource(resourceIconId)
                iv_weather_day.visibility = View.VISIBLE
            } else {
                iv_weather_day.visibility = View.INVISIBLE
            }
        } else {
            iv_weather_day.visibility = View.INVISIBLE
        }
        if (firstTwoItem?.temperatureDay != null) {
            tv_temperature_day.visibility = View.VISIBLE
            // %d needs an integral value. A temperature of -3 is shown as "-3°".
            tv_temperature_day.text = String.format("%d°", firstTwoItem.temperatureDay)
        } else {
            tv_temperature_day.visibility = View.INVISIBLE
        }
        // For example, icon 5 looks up "ic_weather_5_n" and icon 25 looks up "ic_weather_25".
        if (firstTwoItem?.weatherIconNight != null ) {
            // Night variants exist only for icons 1..21 and 31
            val resourceIconId = this.context.resources.getIdentifier(
                    "ic_weather_${firstTwoItem.weatherIconNight}" + if (firstTwoItem.weatherIconNight in 1..21 || firstTwoItem.weatherIconNight == 31) "_n" else "",
                    "drawable",
                    this.context.packageName
            )
            if (resourceIconId != 0) {
                iv_weather_night.setImageResource(resourceIconId)
                iv_weather_night.visibility = View.VISIBLE
            } else {
                iv_weather_night.visibility = View.INVISIBLE
            }
        } else {
            iv_weather_night.visibility = View.INVISIBLE
        }
        if (firstTwoItem?.temperatureNight != null) {
            tv_temperature_night.visibility = View.VISIBLE
            tv_temperature_night.text = String.format("%d°", firstTwoItem.temperatureNight)
        } else {
            tv_temperature_night.visibility = View.INVISIBLE
        }
        if (firstTwoItem?.falls != null)  {
            tv_falls.visibility = View.VISIBLE
            iv_falls.visibility = View.VISIBLE
            // This rounds to one decimal place using the default locale's separator, so 3.14 is
            // shown as "3.1 mm" or "3,1 mm".
            tv_falls.text = String.format("%.1f mm", firstTwoItem.falls)
        } else {
            tv_falls.visibility = View.INVISIBLE
            iv_falls.visibility = View.INVISIBLE
        }
        if (firstTwoItem?.windSpeed != null) {
            tv_wind_speed.visibility = View.VISIBLE
            tv_wind_speed.text = String.format("%d m/s", firstTwoItem.windSpeed)
        } else {
            tv_wind_speed.visibility = View.INVISIBLE
        }
        if (firstTwoItem?.windIcon != null)  {
            // The icon name is the wind value's string in lowercase, so a value whose string is NE
            // looks up "ic_wind_ne".
            val resourceIconId = this.context.resources.getIdentifier(
                    "ic_wind_${firstTwoItem.windIcon.toString().toLowerCase()}",
                    "drawable",
                    this.context.packageName
            )
            if (resourceIconId != 0) {
                iv_wind_direction_icon.setImageResource(resourceIconId)
                iv_wind_direction_icon.visibility = View.VISIBLE
            } else {
                // GONE, unlike the other hidden views, gives up the icon's space, so the direction
                // text moves over.
                iv_wind_direction_icon.visibility = View.GONE
            }
            // The text shows the value's string unchanged, even when no icon matched.
            tv_wind_direction.text = firstTwoItem.windIcon.toString()
            tv_wind_direction.visibility = View.VISIBLE
        } else {
            iv_wind_direction_icon.visibility = View.GONE
            tv_wind_direction.visibility = View.INVISIBLE
        }
    }
}
