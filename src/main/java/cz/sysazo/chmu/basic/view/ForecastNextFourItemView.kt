/*
 * Shows one later-day forecast entry as a weekday, a single weather icon and one temperature,
 * inside this inflated LinearLayout. bindNextFourItem fills each view when its field is non-null
 * and makes it INVISIBLE otherwise, and a null item hides all three views.
 */
package cz.sysazo.chmu.basic.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.data.entity.ForecastNextFourItem
import java.text.SimpleDateFormat
import java.util.Locale

class ForecastNextFourItemView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
        LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_forecast_next_four_item, this)
    }

    /**
     * These getters run findViewById on each access, so they depend on the layout inflated in
     * init.
     */
    private val tv_day: TextView get() = findViewById(R.id.tv_day)
    private val iv_weather_day: ImageView get() = findViewById(R.id.iv_weather_day)
    private val tv_temperature_day: TextView get() = findViewById(R.id.tv_temperature_day)

    fun bindNextFourItem(nextFourItem: ForecastNextFourItem?) {
        if (nextFourItem?.date != null) {
            // The full Czech weekday name is shown with its first letter in uppercase.
            tv_day.text = nextFourItem.date?.let { SimpleDateFormat("EEEE", Locale("cs", "CZ")).format(it) }
                    .orEmpty().capitalize()
            tv_day.visibility = View.VISIBLE
        } else {
            tv_day.visibility = View.INVISIBLE
        }
        if (nextFourItem?.weatherIcon != null) {
            // No night suffix is added here. An id of 0 means there is no such drawable, and the
            // icon is then hidden.
            val resourceIconId = this.context.resources.getIdentifier(
                "ic_weather_${nextFourItem.weatherIcon}",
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
        if (nextFourItem?.temperature != null) {
            // %d needs an integral temperature, so 12 is shown as "12°".
            tv_temperature_day.text = String.format("%d°", nextFourItem.temperature)
            tv_temperature_day.visibility = View.VISIBLE
        } else {
            tv_temperature_day.visibility = View.INVISIBLE
        }
    }
}
