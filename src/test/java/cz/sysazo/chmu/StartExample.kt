/*
 * Runs one start of the app and reports what it shows. start() launches the app, steps through the
 * location notice and a refused permission request, and calls load after each step so that pending
 * requests finish. It then walks the view tree with views to print the shown texts, and draws the
 * decor view into a bitmap.
 */
package cz.sysazo.chmu

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start example, not a test (surefire's default includes skip its name): starts the app
 * under Robolectric as the launcher would, lets it load, prints the texts on screen and writes a
 * screenshot to target/start-example.png. It uses the forecast API stand-in given with
 * -Dforecast.api.url=..., else starts one itself.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartExample {

	@Test
	fun start() {
		// TestEnvironment.start also resets the app singletons; it runs only when no API address
		// was given.
		if (System.getProperty("forecast.api.url").isNullOrEmpty()) {
			TestEnvironment.start()
		}
		println("forecast API: ${System.getProperty("forecast.api.url")}")

		val activity = TestEnvironment.launch()

		// Let it load; the first start asks for the location: the user confirms the app's notice and the
		// system's permission dialog is answered "deny" (the run has no location to give)
		val decor = activity.window.decorView
		load(decor)
		(ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
			println("notice: " + it.findViewById<TextView>(android.R.id.message)?.text)
			it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
			ShadowLooper.idleMainLooper()
		}
		// answerPermissionRequest throws if no permission request is pending, so this run expects
		// the first start to ask.
		TestEnvironment.answerPermissionRequest(activity, false)
		println("location permission: denied")
		load(decor)

		println("texts on screen:")
		views(decor).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
			.forEach { println("  " + it.text.toString().replace("\n", " ")) }

		// The size follows the configured qualifiers: 411 dp at xhdpi (2x) gives a width of 822
		// px.
		val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
		decor.draw(Canvas(bitmap))
		// The path is relative to the working directory.
		val png = File("target/start-example.png").absoluteFile
		png.parentFile.mkdirs()
		png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("screenshot: $png")
	}

	/** Runs the main thread while requests are under way (at most 20 s). */
	private fun load(decor: View) {
		val end = System.currentTimeMillis() + 20_000
		var quiet = 0
		// The loop ends after 10 polls in a row (about 1 s) with no visible ProgressBar, or after
		// 20 s.
		while (System.currentTimeMillis() < end && quiet < 10) {
			ShadowLooper.idleMainLooper()
			Thread.sleep(100)
			// Any visible ProgressBar resets the count of quiet polls.
			quiet = if (views(decor).any { it is ProgressBar && it.isShown }) 0 else quiet + 1
		}
	}

	/**
	 * A lazy, depth-first walk that yields each view before its children.
	 */
	private fun views(view: View): Sequence<View> = sequence {
		yield(view)
		if (view is ViewGroup) {
			for (i in 0 until view.childCount) {
				yieldAll(views(view.getChildAt(i)))
			}
		}
	}
}
