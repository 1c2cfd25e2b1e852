/*
 * Main screen with a navigation drawer: on first creation it puts a tabbed fragment into the
 * container, and later drawer clicks and incoming intents go through showFragment, which either
 * selects a tab in that fragment or covers it with a separate screen kept on the back stack. An
 * activity-scoped view model carries titles to the toolbar and refresh requests from toolbar
 * clicks back to the fragments. A long click on the drawer header zips the log folder and offers
 * it for sending, and a daily check schedules the URL-list worker. startDrawer relaunches this
 * activity in single-top mode, so its flags arrive in onNewIntent.
 */
package cz.sysazo.chmu.basic.activity

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.resources.ViewIds
import app.activity.BaseDrawerActivity
import app.forecast.view.AboutFragment
import app.forecast.view.BioMapFragment
import app.forecast.view.ForecastTextFragment
import app.forecast.view.LocalityFragment
import app.forecast.view.MainTabsFragment
import app.forecast.view.TicksFragment
import app.viewmodel.MainViewModel
import com.google.android.material.navigation.NavigationView
import cz.sysazo.chmu.App
import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.service.UrlListWorker
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.zip.ZipOutputStream

/**
 * Variant of main activity that shows the navigation drawer on left.
 */
class DrawerActivity : BaseDrawerActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Activity-scoped view model that provides the toolbar titles and refresh requests.
     */
    private val viewModel by viewModels<MainViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set the theme without action bar before the views are created
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Any orp_id string, even an empty one, makes the tabs open on index 4; otherwise they
            // open on index 0.
            val initialIndex = if (intent?.extras?.getString("orp_id") != null) 4 else 0
            // containsKey is checked first because getIntExtra cannot tell a stored -1 from a
            // missing key; only a present key is forwarded to the tabs.
            val locationId = if (intent.extras?.containsKey("locality_id") == true) {
                intent.getIntExtra("locality_id", -1)
            } else null
            supportFragmentManager.beginTransaction()
                    .add(R.id.drawerContainer, MainTabsFragment().apply {
                        arguments = Bundle().apply {
                            putInt("initial_tab_index", initialIndex)
                            if (locationId != null) {
                                putInt("locality_id", locationId)
                            }
                        }
                    })
                    .commit()
        }

        val navigationView = findViewById<NavigationView>(ViewIds.nav_view)
        // Relies on header 0 existing and being a FrameLayout; the cast throws otherwise.
        val headerLayout = navigationView.getHeaderView(0) as FrameLayout
        headerLayout.setOnLongClickListener { sendLog(it) }

        // Refresh the URL list at most once a day
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The window is 86,400,000 ms; with no stored value the last check counts as 0, so the
        // first launch always enqueues, while a relaunch 23 hours after a check does not.
        if (pref.getLong("locality_list_last_check", 0) + 24 * 60 * 60 * 1000 <= Date().time) {
            UrlListWorker.enqueue()
        }

        // Clicking the toolbar requests refreshing of the data
        findViewById<Toolbar>(ViewIds.toolbar).let {
            it.setOnClickListener { requestRefresh(it) }
        }

        // Observing with the activity as owner delivers titles only while it is started and stops
        // on destroy.
        viewModel.titleData.observe(this) {
            updateToolbar(it)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Tested in this order, so an intent carrying both open_locations and open_today opens the
        // locality screen.
        if (intent?.getBooleanExtra("open_locations", false) == true) {
            showFragment(0, LocalityFragment::class.java, intent.extras)
        } else if (intent?.getBooleanExtra("open_today", false) == true) {
            showFragment(0, null, null)
        } else if (intent?.extras?.getString("orp_id").isNullOrEmpty() == false) {
            showFragment(4, null, intent?.extras)
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.drawerContainer)
        // When the tabs are showing and selectTab(0) returns true, the press ends here; in every
        // other case, including a separate screen on top, the default handling pops the back stack
        // or closes the activity.
        if (fragment is MainTabsFragment && fragment.selectTab(0)) {
            // Fragment "consumed" back press to simulate switching back to first tab
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Requests refreshing of the data after a click on the toolbar.
     */
    private fun requestRefresh(v: View) {
        viewModel.refreshRequested.value = true
    }

    private fun updateToolbar(titles: Pair<CharSequence?, CharSequence?>?) {
        titles?.let {
            supportActionBar?.setTitle(it.first)
            // Blank subtitles become null and clear the subtitle; a subtitle "Brno" is shown as
            // the now_locality string, a space and "Brno".
            val subtitle = it.second?.takeIf { it.isNotBlank() }
                    ?.let { getString(R.string.now_locality) + ' ' + it }
            supportActionBar?.subtitle = subtitle
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        var fragmentClass: Class<*>? = null
        // Items that set neither variable, such as the meteogram and second-app items, still reach
        // showFragment with tab 0.
        var tabIndex = 0
        when (item.itemId) {
            R.id.nav_bio -> {
                fragmentClass = BioMapFragment::class.java
            }
            R.id.nav_fall_radar -> {
                tabIndex = 2
            }
            R.id.nav_fall_forecast -> {
                tabIndex = 3
            }
            R.id.nav_tick -> {
                fragmentClass = TicksFragment::class.java
            }
            R.id.nav_location -> {
                fragmentClass = LocalityFragment::class.java
            }
            R.id.nav_forecast_six_days -> {
                tabIndex = 1
            }
            R.id.nav_forecast_text -> {
                fragmentClass = ForecastTextFragment::class.java
            }
            R.id.nav_warnings -> {
                tabIndex = 4
            }
            R.id.nav_about -> {
                fragmentClass = AboutFragment::class.java
            }
            R.id.nav_meteogram -> {
                DetailActivity.startMeteogram(this)
            }
            R.id.nav_app -> {
                var appInstalled = false
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which leaves appInstalled false and shows the offer dialog.
                    packageManager.getPackageInfo("cz.sysazo.chmu.expert", 0)
                    appInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                }
                if (!appInstalled) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.offer_second_app_title)
                    builder.setMessage(R.string.offer_second_app_message)
                    builder.setNegativeButton(android.R.string.no, null)
                    builder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                        BaseDrawerActivity.openStoreListing(this, "cz.sysazo.chmu.expert", dialog, which)
                    })
                    builder.show()
                } else {
                    // Targets an explicit component in the other package; if it cannot be started,
                    // ActivityNotFoundException is turned into a short toast.
                    val intent = ShareCompat.IntentBuilder.from(this).intent.setAction(Intent.ACTION_VIEW).setComponent(ComponentName("cz.sysazo.chmu.expert",
                            "cz.sysazo.chmu.expert.activity.DrawerActivity"))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, R.string.open_app_error, Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
        // Runs for every item, so launching the meteogram or the other app also returns this
        // activity to tab 0.
        showFragment(tabIndex, fragmentClass, null)

        // Set title of action bar depending on which drawer item was clicked.
        val title: String? = when (item.itemId) {
            R.id.nav_location -> getString(R.string.nav_location)
            R.id.nav_forecast_text -> getString(R.string.nav_forecast_text)
            R.id.nav_fall_radar -> getString(R.string.nav_fall_radar)
            R.id.nav_fall_forecast -> getString(R.string.nav_fall_forecast)
            R.id.nav_warnings -> getString(R.string.nav_warnings)
            R.id.nav_bio -> getString(R.string.nav_bio)
            R.id.nav_about -> getString(R.string.nav_about)
            R.id.nav_tick -> getString(R.string.nav_tick)
            else -> null
        }
        if (title != null) {
            viewModel.setTitle(title)
        } else {
            // Items without own title fall back to the default title
            viewModel.showTitle = true
            viewModel.refreshTitle()
        }
        findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    fun showFragment(tabIndex: Int, fragmentClass: Class<*>?, args: Bundle?) {
        // With a class, replaces the container's fragment unless it is already of that class, in
        // which case nothing happens and args are dropped; without a class, selects tabIndex in
        // the tabbed fragment, first unwinding the back stack if a separate screen covers it.
        var currentFragment = supportFragmentManager.findFragmentById(R.id.drawerContainer)
        if (fragmentClass != null) {
            if (currentFragment?.javaClass != fragmentClass) {
                // Replace whole current fragment with the new one
                while (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStackImmediate()
                }

                // Only the locality fragment gets the arguments
                val newFragment = if (fragmentClass == LocalityFragment::class.java) {
                    LocalityFragment().apply {
                        arguments = args
                    }
                } else fragmentClass.newInstance() as Fragment

                // Added to the back stack so that popping it brings back the tabbed fragment added
                // in onCreate.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.drawerContainer, newFragment)
                        .addToBackStack(null)
                        .commit()
                // Run the replace now: the tabs just popped back would otherwise lay out first and
                // put their own title over the one set for this item.
                supportFragmentManager.executePendingTransactions()
            }
        } else {
            // We should open one of fragment tabs, prepare it
            if (currentFragment is MainTabsFragment) {
                currentFragment.selectTab(tabIndex, args)
            } else {
                while (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStackImmediate()
                }
                // After back button clicks the current fragment will change
                currentFragment = supportFragmentManager.findFragmentById(R.id.drawerContainer) as MainTabsFragment
                currentFragment.selectTab(tabIndex, args)
            }
        }
    }

    /**
     * Writes the log folder into a timestamped zip in the app's files directory and, if the file
     * exists afterwards, opens a chooser for an email intent attaching it through the
     * FileProvider. Returns true so the header consumes the long click.
     */
    fun sendLog(v: View): Boolean {
        val source = App.getLogFolder()

        // Zip the log and start e-mail app with attachments
        val path = App.getInstance().filesDir.absolutePath
        // Names follow chmu_basic_log_yyyyMMdd-HHmmss.zip with digits in place of the letters, so
        // each second gets its own file.
        val datetime = DateFormat.format("yyyyMMdd-HHmmss", Date()).toString()
        val zipFileName = "chmu_basic_log_$datetime.zip"
        val sourceDirectory = File(source)
        var zipOut: ZipOutputStream? = null
        try {
            zipOut = ZipOutputStream(BufferedOutputStream(FileOutputStream(path + "/" + zipFileName)))
            // Any exception while zipping is discarded; the finally closes the stream either way,
            // and only the existence check below decides whether sharing happens.
            zipDirectory(sourceDirectory, sourceDirectory.absolutePath, zipOut)
        } catch (e: Exception) {
        } finally {
            zipOut?.close()
        }

        val zipFile = File(path, zipFileName)

        // Check if the file is created
        if (zipFile.exists()) {
            // The authority must match a FileProvider declared for the app, and the file must lie
            // in one of its configured paths, or getUriForFile throws IllegalArgumentException.
            val fileUri = FileProvider.getUriForFile(this, "cz.sysazo.chmu.basic.fileProvider", zipFile)

            val emailIntent = Intent(Intent.ACTION_SEND)
            // This MIME type narrows the chooser toward email clients.
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("developer@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " log Android")
            // The uri with the location of the zip file
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            // Choose the email app and start the chooser
            startActivity(Intent.createChooser(emailIntent, getString(R.string.email_log_title)))
        }
        return true
    }

    companion object {

        @JvmStatic
        fun startDrawer(context: Context, key: String, args: Bundle?) {
            val intent = Intent(context, DrawerActivity::class.java)
            // The key becomes a boolean flag read by onNewIntent, which acts only on
            // open_locations and open_today.
            intent.putExtra(key, true)
            if (args != null) {
                intent.putExtras(args)
            }
            // Reuse the activity on top instead of starting another instance
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // When a new instance is created instead, onCreate ignores these flags and opens the
            // tabs.
            context.startActivity(intent)
        }

        @JvmStatic
        fun openLocations(context: Context) {
            val args = Bundle().apply {
                // Travels in the extras to the LocalityFragment that onNewIntent creates for
                // open_locations.
                putBoolean("opened_from_options_menu", true)
            }
            startDrawer(context, "open_locations", args)
        }
    }
}
