/*
 * Companion fields hold the application and its context for code that has no context of its own.
 * They are filled at the start of onCreate, so reading them earlier throws; file logging is set up
 * next, then Firebase.
 */
package cz.sysazo.chmu

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

/**
 * The application: gives the app's code its context, starts Firebase from the app's settings and
 * writes the log into [getLogFolder].
 */
class App : Application(), Configuration.Provider {

	override fun onCreate() {
		super.onCreate()
		// Set before startFileLog, which reads instance through getLogFolder; the lateinit would
		// throw otherwise.
		instance = this
		appContext = applicationContext
		startFileLog()
		// The options come from the google_* string resources, as the Firebase config would give them
		FirebaseApp.initializeApp(this)
	}

	/**
	 * SLF4J logs through java.util.logging; its root logger also writes into the log folder.
	 */
	private fun startFileLog() {
		val folder = File(getLogFolder()).apply { mkdirs() }
		val root = Logger.getLogger("")
		// Old FileHandlers are closed and removed first, so a second call does not leave two
		// handlers writing the same files.
		root.handlers.filterIsInstance<FileHandler>().forEach {
			root.removeHandler(it)
			it.close()
		}
		// Gives files app0.log and app1.log, each up to 512 * 1024 = 524288 bytes, rotating
		// between them and appending across restarts.
		root.addHandler(FileHandler(File(folder, "app%g.log").path, 512 * 1024, 2, true).apply {
			formatter = SimpleFormatter()
			level = Level.ALL
		})
		root.level = Level.ALL
	}

	override fun getWorkManagerConfiguration(): Configuration =
		Configuration.Builder().setDefaultProcessName(packageName).build()

	companion object {
		private lateinit var instance: App

		lateinit var appContext: Context

		/**
		 * True for a debuggable (test) build.
		 */
		val isTestVersion: Boolean
			get() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

		fun getInstance(): App = instance

		fun getContext(): Context = appContext

		@Suppress("DEPRECATION")
		fun isOnline(): Boolean {
			val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			// A missing network yields null, and so false.
			return manager.activeNetworkInfo?.isConnected == true
		}

		/**
		 * The folder the app's log files are written to.
		 */
		fun getLogFolder(): String = File(instance.filesDir, "logs").absolutePath
	}
}
