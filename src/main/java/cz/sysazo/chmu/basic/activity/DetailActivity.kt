/*
 * Hosts any fragment named by class in the intent: createIntent stores the class name together
 * with the caller's extras, and onCreate instantiates that class by reflection and hands it the
 * whole extras bundle as its arguments. The meteogram fragment is singled out in lockPortrait and
 * onDestroy, which let it turn with the sensor in landscape and set portrait again when leaving. A
 * missing or unloadable class name is logged and the activity finishes.
 */
package cz.sysazo.chmu.basic.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.resources.ViewIds
import app.activity.BaseActivity
import app.forecast.view.MeteogramFragment
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import cz.sysazo.chmu.basic.R

class DetailActivity : BaseActivity() {

    override fun getLayoutResId(): Int =
            R.layout.activity_detail

    override fun getToolbar(): Toolbar? =
            findViewById<Toolbar>(ViewIds.toolbar)

    override fun lockPortrait() {
        // Compares the stored name with the meteogram's fully qualified class name; any other
        // fragment, or a missing extra, gives portrait.
        requestedOrientation = if (intent.getStringExtra(FRAGMENT_CLASS_NAME) == MeteogramFragment::class.java.name) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation because the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            val fragmentClassName = intent.getStringExtra(FRAGMENT_CLASS_NAME)
            if (fragmentClassName == null) {
                Firebase.crashlytics.log("E/${DetailActivity::class.java.simpleName}: fragmentClassName is null, getParent(): $parent")
                finish()
            } else {
                try {
                    // Reflective creation needs a fragment class with a public no-argument
                    // constructor; a wrong name or failing constructor lands in the catch below.
                    val fragment = Fragment.instantiate(this, fragmentClassName)
                    // The fragment gets every extra, including the class-name entry itself, next
                    // to whatever the caller passed.
                    fragment.arguments = intent.extras
                    supportFragmentManager.beginTransaction()
                            .add(R.id.container, fragment)
                            .commit()
                } catch (e: Exception) {
                    Firebase.crashlytics.log("E/${DetailActivity::class.java.simpleName}: fragmentClassName: '$fragmentClassName', getParent(): $parent")
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // Restore portrait orientation when leaving the meteogram
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && intent.getStringExtra(FRAGMENT_CLASS_NAME) == MeteogramFragment::class.java.name) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onDestroy()
    }

    companion object {
        private const val FRAGMENT_CLASS_NAME = "DetailActivity.fragmentClassName"
        /**
         * Creates new intent which can be used to start activity that shows fragment with given [fragmentClassName].
         * Arguments for fragment can be set inside the [extras].
         */
        @JvmStatic
        fun createIntent(parent: Context, fragmentClassName: String, extras: Bundle?): Intent {
            val intent = Intent(parent, DetailActivity::class.java)
            intent.putExtra(FRAGMENT_CLASS_NAME, fragmentClassName)
            if (extras != null) {
                // Merged after the class name, so an extras entry under the same key would replace
                // it.
                intent.putExtras(extras)
            }
            return intent
        }

        @JvmStatic
        fun start(parent: Context, fragmentClassName: String, extras: Bundle?) {
            parent.startActivity(createIntent(parent, fragmentClassName, extras))
        }

        @JvmStatic
        fun startMeteogram(parent: Context) {
            DetailActivity.start(parent, MeteogramFragment::class.java.name, null)
        }
    }
}
