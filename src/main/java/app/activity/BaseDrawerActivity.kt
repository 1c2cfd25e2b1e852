/*
 * Base screen for activities that show a side navigation drawer beside a toolbar. onCreate must
 * run before any other method touches the views: it installs the toolbar as the action bar, links
 * a DrawerToggle to the drawer, registers this activity as the menu listener and adjusts the
 * header and one menu title. Menu choices and the back key both go through the DrawerLayout found
 * by id, so the drawer is closed before anything else happens. zipDirectory and the companion's
 * openStoreListing use none of this view state and can be called on their own.
 */
package app.activity

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import cz.sysazo.chmu.basic.R
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Subclasses get a layout that must contain drawer_layout, toolbar and nav_view, because every
 * lookup below casts to those view types without a null check.
 */
abstract class BaseDrawerActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    override fun getLayoutResId(): Int =
            R.layout.activity_drawer

    /**
     * Writes every regular file under dir into zos, depth first in listFiles order, with entry
     * names relative to zipDirName. zos stays open for the caller to finish, and an IOException
     * from any file stops the walk with the entries written so far already in zos.
     */
    @Throws(IOException::class)
    fun zipDirectory(dir: File, zipDirName: String, zos: ZipOutputStream) {
        // listFiles() returns null when dir is not a directory or cannot be read, so nothing is
        // written in that case.
        val listFiles = dir.listFiles() ?: return
        for (file in listFiles) {
            if (file.isDirectory) {
                // The same zipDirName is passed down so entry names stay relative to the top
                // directory; directories get no entry of their own, so empty ones are left out.
                zipDirectory(file, zipDirName, zos)
                continue
            }
            val bis = BufferedInputStream(FileInputStream(file))
            // read the file and write to ZipOutputStream
            bis.use { bis ->
                val filePath = file.path
                // Strips the root path and one separator, e.g. zipDirName "/x/logs" and file
                // "/x/logs/a/b.txt" give "a/b.txt"; the file path must start with zipDirName plus
                // one character.
                val zipEntryName = filePath.substring(zipDirName.length + 1, filePath.length)
                // putNextEntry closes the previous entry; the last one stays open until the caller
                // finishes or closes zos.
                zos.putNextEntry(ZipEntry(zipEntryName))
                // Each file is copied in chunks of at most 1024 bytes, e.g. a 2500-byte file takes
                // writes of 1024, 1024 and 452.
                val buffer = ByteArray(1024) // 1K buffer
                // read returns -1 at end of file; only the bytes actually read are written.
                var bytesRead = bis.read(buffer)
                while (bytesRead >= 0) {
                    zos.write(buffer, 0, bytesRead)
                    bytesRead = bis.read(buffer)
                }
            }
        }
    }

    /**
     * Always closes the drawer and reports the item as handled.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returning true also lets NavigationView show the item as the selected one.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(androidx.core.view.GravityCompat.START)
        return true
    }

    /**
     * Back first closes an open drawer and only leaves the screen when it is already closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(androidx.core.view.GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here on supportActionBar refers to this toolbar, which is where the screens' titles
        // appear.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val toggle = DrawerToggle(
                this, findViewById<View>(R.id.drawer_layout), findViewById<View>(R.id.toolbar))
        // Registered on the drawer so the toggle is told of every open, close and slide; syncState
        // runs once after that registration.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        // A null tint list keeps the menu icons in their own colors.
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        // Menu taps now reach onNavigationItemSelected below, which a subclass may override.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // move the drawer header below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Platform dimension looked up by name; the id is 0 when it does not exist, and then
            // the header keeps its margin.
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightId > 0) {
                // Assumes header 0 exists and is a FrameLayout, otherwise this throws.
                val frame = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0) as FrameLayout
                // The params are changed in place during onCreate, before the header is first laid
                // out, so no setLayoutParams call follows.
                val lp = frame.getLayoutParams() as ViewGroup.MarginLayoutParams
                // Adds the status bar height to whatever top margin the layout already set.
                lp.setMargins(lp.leftMargin, lp.topMargin + resources.getDimensionPixelSize(statusBarHeightId), lp.rightMargin, lp.bottomMargin)
            }
        }

        // give the app item of the navigation drawer its own text color
        val itemApp = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_app)
        // findItem gives null when the subclass's menu has no nav_app item, and then the titles
        // stay as inflated.
        if(itemApp != null) {
            val text = SpannableString(itemApp.title)
            val appColor = ResourcesCompat.getColor(resources, R.color.cool_gray, theme)
            // The span covers 0 until text.length, the whole title; e.g. a 7-character title is
            // coloured over 0 to 7.
            text.setSpan(ForegroundColorSpan(appColor), 0, text.length, 0)
            itemApp.title = text
        }
    }

    companion object {
        /**
         * Tries the store app link first, then the web page, and shows a toast only if neither can
         * be opened.
         */
        fun openStoreListing(activity: BaseDrawerActivity, packageName: String, dialog: DialogInterface, which: Int) {
            // When no installed app handles the market: link, startActivity throws
            // ActivityNotFoundException and the web page below is tried.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                activity.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                try {
                    val intent = Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=$packageName"
                    )
                    )
                    activity.startActivity(intent)
                } catch (anfe2: ActivityNotFoundException) {
                    // Reached only when no app can open either link, e.g. on a device without a
                    // browser.
                    Toast.makeText(activity, R.string.common_google_play_services_unknown_issue, Toast.LENGTH_SHORT).show()
                }
            }

        }
    }
}
