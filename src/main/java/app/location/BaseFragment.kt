/*
 * Gives screen fragments shared behaviour: access to the host's action bar, a screen-view
 * analytics event, one options menu whose info item goes to showInfo, and a clearViewCache hook
 * that runs when the view is torn down. onCreate casts the host to BaseActivity, so every subclass
 * must live inside one.
 */
package app.location

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.activity.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import cz.sysazo.chmu.basic.R

abstract class BaseFragment : Fragment() {

	/**
	 * Returns null while detached; when attached, the cast throws unless the host is an
	 * AppCompatActivity.
	 */
	val supportActionBar: ActionBar?
    	get() = if (activity != null) (activity as AppCompatActivity).supportActionBar else null

	/**
	 * Sends nothing when detached or when the activity has no analytics instance; the screen class
	 * is the runtime subclass's simple name.
	 */
	fun logScreenView(screenName: String) {
		if (activity != null) {
			val activity = activity as BaseActivity
			val screenClass = javaClass.simpleName
			activity.analytics?.let {
				val bundle = Bundle()
				bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
				bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
				it.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		// Runs while attached; the cast throws if the host is not a BaseActivity.
		val activity = activity as BaseActivity
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Makes the app bar's outline follow its background on API 21 and later.
			activity.findViewById<View>(R.id.appBar)?.outlineProvider = ViewOutlineProvider.BACKGROUND
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		// Clears items added by others first, so only the base menu is shown.
		menu.clear()
		inflater.inflate(R.menu.base, menu)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearViewCache()
	}

	/**
	 * Returns false for every other item, so the default handling can run.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		R.id.menu_info -> { showInfo();true }
		else -> false
	}

	open fun showInfo() {}

	/**
	 * Drops the views a subclass looked up by id and kept; the base keeps none.
	 */
	open fun clearViewCache() {}
}
