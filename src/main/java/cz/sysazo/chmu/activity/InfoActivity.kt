/*
 * Shows a bundled HTML page in a web fragment: start puts the asset name into the intent, onCreate
 * copies it into an InfoFragment's arguments on first creation, and the fragment loads the
 * matching file from the app's html asset folder. The same extra key carries the name through both
 * steps, and an activity launched without it closes itself at once.
 */
package cz.sysazo.chmu.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.resources.ViewIds
import app.activity.BaseActivity
import app.location.BaseWebFragment
import cz.sysazo.chmu.basic.R

class InfoActivity : BaseActivity() {

    override fun getLayoutResId(): Int =
            R.layout.activity_info

    override fun getToolbar(): Toolbar? =
            findViewById(ViewIds.toolbar)

    override fun lockPortrait() {
        // Landscape only when the boolean extra under this key is true; start never sets it, so
        // activities opened through start stay portrait.
        requestedOrientation = if (intent.getBooleanExtra("DetailActivity.landscape", false)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding again would stack a second one.
        if (savedInstanceState == null) {
            val asset = intent.getStringExtra(INFO_ASSET)
            if (asset != null) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.container, InfoFragment().apply {
                            arguments = Bundle().apply {
                                putString(INFO_ASSET, asset)
                            }
                        })
                        .commit()
            } else {
                // Without an asset name there is nothing to load, so the activity closes instead
                // of showing an empty container.
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        supportActionBar?.setTitle(R.string.information)
    }

    /**
     * A fragment that shows an HTML page from assets according to requested asset name.
     */
    class InfoFragment : BaseWebFragment() {

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val infoAsset = arguments?.getString(INFO_ASSET)
            if (infoAsset != null) {
                getActiveWebView()?.loadUrl("file:///android_asset/html/${infoAsset}.html")
            } else {
                // Reached only when the fragment is created without the argument; InfoActivity
                // adds the fragment only after checking the name is non-null.
                throw IllegalArgumentException("Info fragment must have argument with asset name")
            }
        }

        /**
         * Overridden without calling super, so any menu the base web fragment would set up is not
         * created here.
         */
        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            // Do nothing special
        }
    }

    companion object {
        /**
         * Extra for activity that specifies which asset name should be loaded.
         */
        private const val INFO_ASSET = "DetailActivity.infoAsset"

        /**
         * Starts new instance of a detail activity which loads the information asset with given [infoAsset] name.
         */
        @JvmStatic
        fun start(parent: Context, infoAsset: String) {
            val intent = Intent(parent, InfoActivity::class.java)
            intent.putExtra(INFO_ASSET, infoAsset)
            parent.startActivity(intent)
        }
    }
}
