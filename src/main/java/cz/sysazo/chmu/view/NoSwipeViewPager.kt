/*
 * Only the two touch hooks are overridden; programmatic paging, adapters and listeners behave as
 * in ViewPager.
 */
package cz.sysazo.chmu.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that ignores swipes: its pages change only through setCurrentItem (the tabs), and
 * touches go on to the page's own views.
 */
class NoSwipeViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
	ViewPager(context, attrs) {

	override fun onTouchEvent(ev: MotionEvent): Boolean = false

	/**
	 * false keeps every gesture with the child views under the finger.
	 */
	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false
}
