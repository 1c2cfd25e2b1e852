/*
 * Configures one home-screen widget: it takes the widget id from the launching intent, shows the
 * configuration fragment and reports a result to the widget host. While the activity lives, a
 * local broadcast receiver turns locality results into the view model's loading state.
 * RESULT_CANCELED stands until the view model emits a non-null widget state. That state is saved
 * under the widget id, the widget is redrawn, and RESULT_OK is set before finishing.
 */
package cz.sysazo.chmu.basic.activity

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.activity.BaseActivity
import app.data.prefs.WidgetPrefs
import app.forecast.view.WidgetConfigFragment
import app.viewmodel.WidgetConfigurationViewModel
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.service.UrlListWorker
import cz.sysazo.chmu.basic.widget.ForecastWidgetProvider
import mu.KLoggable
import mu.KLogger

class WidgetConfigurationActivity : BaseActivity(), KLoggable {

    override fun getLayoutResId() = R.layout.activity_fragment

    override val logger: KLogger = logger()

    private val viewModel: WidgetConfigurationViewModel by viewModels()
    private val localitiesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Loading becomes true only when the broadcast carries localities_result set to true;
            // a null intent or a missing extra posts false.
            if (intent != null && intent.getBooleanExtra("localities_result", false)) {
                viewModel.loadingState.postValue(true)
            } else {
                viewModel.loadingState.postValue(false)
            }
        }
    }

    override fun lockPortrait() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or intent gives AppWidgetManager.INVALID_APPWIDGET_ID.
        val appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        viewModel.appWidgetId = appWidgetId

        // Registered here and unregistered in onDestroy, so results arrive only while the activity
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(localitiesReceiver, IntentFilter().apply {
            addAction("cz.sysazo.chmu.basic.data.source.LocalityRepository")
        })

        UrlListWorker.enqueue()

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, WidgetConfigFragment())
            .commit()

        viewModel.widgetState.observe(this) {
            if (it != null) {
                WidgetPrefs(this).saveWidgetItem(viewModel.appWidgetId, it)

                //update widget
                ForecastWidgetProvider.updateWidget(applicationContext, viewModel.appWidgetId)

                //success result code
                val data = Intent().apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, viewModel.appWidgetId)
                }
                setResult(RESULT_OK, data)

                finish()
            }
        }

        //failure result code
        val data = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, viewModel.appWidgetId)
        }
        // This runs in onCreate, before the observer can fire, because LiveData delivers values
        // only once the activity is started. A later RESULT_OK therefore replaces it, and leaving
        // without a widget state keeps the widget cancelled.
        setResult(RESULT_CANCELED, data)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localitiesReceiver)
        super.onDestroy()
    }

}
