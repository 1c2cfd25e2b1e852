/*
 * The pager's owner feeds this view: setAdapter supplies the page count, selectPage and
 * setCurrentLocalityIndex choose how the marks are drawn, and each call invalidates so onDraw
 * repaints. Size and drawing both derive from radius and spacing, fixed in dp at construction.
 */
package cz.sysazo.chmu.view

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.PagerAdapter

/**
 * A row of marks, one for each page of a pager: the selected page's mark is solid, the others
 * faint. The current-location page is drawn as an arrow, every other page as a dot.
 */
class ViewPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
	View(context, attrs) {

	private var adapter: PagerAdapter? = null
	private var selectedPage = 0
	private var currentLocalityIndex = -1

	/**
	 * With density 2, radius is 8 px and spacing 32 px.
	 */
	private val radius = 4 * resources.displayMetrics.density
	private val spacing = 16 * resources.displayMetrics.density
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
	private val arrow = Path()

	/**
	 * Redraws when the pages change, so the marks always match the adapter's count.
	 */
	private val observer = object : DataSetObserver() {
		override fun onChanged() {
			requestLayout()
			invalidate()
		}
	}

	fun setAdapter(adapter: PagerAdapter?) {
		// The previous adapter is unregistered first, so its later changes no longer reach this
		// view.
		this.adapter?.unregisterDataSetObserver(observer)
		this.adapter = adapter
		adapter?.registerDataSetObserver(observer)
		requestLayout()
		invalidate()
	}

	fun selectPage(position: Int) {
		selectedPage = position
		invalidate()
	}

	/** The six-day tab's name for [selectPage]. */
	fun selectPosition(position: Int) = selectPage(position)

	/**
	 * -1 when no page shows the current location.
	 */
	fun setCurrentLocalityIndex(index: Int) {
		currentLocalityIndex = index
		invalidate()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val count = adapter?.count ?: 0
		// Each page takes one spacing; e.g. 3 pages at density 2 ask for 96 px plus padding, and 4
		// * radius = 32 px in height.
		val width = (count * spacing).toInt() + paddingLeft + paddingRight
		val height = (4 * radius).toInt() + paddingTop + paddingBottom
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val count = adapter?.count ?: 0
		// The row is centred in the view.
		val startX = (width - count * spacing) / 2 + spacing / 2
		val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
		for (page in 0 until count) {
			// A selectedPage outside 0 until count leaves every mark faint.
			paint.alpha = if (page == selectedPage) 255 else 80
			val centerX = startX + page * spacing
			if (page == currentLocalityIndex) {
				arrow.reset()
				// An upward triangle: tip 1.5 radii above the centre, base 1.25 radii below and
				// 2.5 radii wide.
				arrow.moveTo(centerX, centerY - 1.5f * radius)
				arrow.lineTo(centerX + 1.25f * radius, centerY + 1.25f * radius)
				arrow.lineTo(centerX - 1.25f * radius, centerY + 1.25f * radius)
				arrow.close()
				canvas.drawPath(arrow, paint)
			} else {
				canvas.drawCircle(centerX, centerY, radius, paint)
			}
		}
	}
}
