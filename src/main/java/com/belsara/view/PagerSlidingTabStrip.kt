/*
 * Shows a horizontally scrolling row of equal-share text tabs for a ViewPager, with an underline
 * indicator that follows the swipe. setViewPager registers the strip as a page-change listener,
 * builds one tab per adapter page and selects a start page. onPageScrolled stores the page and
 * fraction that onDraw reads to place the indicator, and it scrolls the strip so the current tab
 * is centred. onPageSelected recolours the tab texts, and every page event is passed on to the
 * optional delegate after the strip has handled it.
 */
package com.belsara.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belsara.klubrun.R

/**
 * ViewPager的标签栏：标题取自adapter的getPageTitle，点击切换页面，指示条跟随滑动。
 */
class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs), ViewPager.OnPageChangeListener {

    private val tabsContainer = LinearLayout(context)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 3dp in pixels, which is 6px on a density-2 screen; the indicator is drawn this tall along
     * the bottom edge.
     */
    private val indicatorHeight = 3 * resources.displayMetrics.density
    private var pager: ViewPager? = null
    private var delegate: ViewPager.OnPageChangeListener? = null
    private var currentPosition = 0
    /**
     * The fraction of the way from currentPosition toward the next page, between 0 and 1, as
     * reported by onPageScrolled.
     */
    private var currentOffset = 0f

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setWillNotDraw(false)
        indicatorPaint.color = context.resources.getColor(R.color.rice_tab_selected)
        addView(tabsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds one tab per page and selects `position`. The pager's own listeners are kept: this
     * strip adds itself beside them.
     */
    fun setViewPager(pager: ViewPager, position: Int) {
        // Detaches from any earlier pager, so a second call does not leave the strip following two
        // pagers.
        this.pager?.removeOnPageChangeListener(this)
        this.pager = pager
        pager.addOnPageChangeListener(this)
        tabsContainer.removeAllViews()
        // Without an adapter the strip stays empty but is still registered as a listener, and no
        // page is selected.
        val adapter = pager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            val pad = (12 * resources.displayMetrics.density).toInt()
            tab.setPadding(pad, 0, pad, 0)
            // Each tab captures its own index i. A tap moves the pager there, and the pager's
            // callbacks then move the indicator and colours.
            tab.setOnClickListener { pager.currentItem = i }
            // Zero width with weight 1 gives every tab an equal share of the container, which
            // fillViewport stretches to at least the strip's width.
            tabsContainer.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        // The fields and colours are set directly here, so the start page is shown without relying
        // on the pager's callbacks.
        pager.currentItem = position
        currentPosition = position
        currentOffset = 0f
        updateTabColors(position)
    }

    /** Receives the pager's events after the strip has followed them. */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        delegate = listener
    }

    private fun updateTabColors(selected: Int) {
        for (i in 0 until tabsContainer.childCount) {
            (tabsContainer.getChildAt(i) as TextView).setTextColor(
                context.resources.getColor(if (i == selected) R.color.rice_tab_selected else R.color.rice_tab_text)
            )
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        currentPosition = position
        currentOffset = positionOffset
        // Centres the tab: in a 1080px strip, a tab at left 600 that is 200 wide gives a target of
        // 600 - (1080-200)/2 = 160.
        tabsContainer.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
        invalidate()
        delegate?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        updateTabColors(position)
        delegate?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        delegate?.onPageScrollStateChanged(state)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws nothing before the tabs exist or when currentPosition is past the last tab.
        val tab = tabsContainer.getChildAt(currentPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        // Between two tabs the indicator slides in proportion to the swipe.
        tabsContainer.getChildAt(currentPosition + 1)?.let {
            // Example: offset 0.25 from a tab spanning 0–200 toward one spanning 200–400 gives
            // 50–250. On the last tab there is no next child, so the indicator stays where it is.
            left += (it.left - left) * currentOffset
            right += (it.right - right) * currentOffset
        }
        canvas.drawRect(left, height - indicatorHeight, right, height.toFloat(), indicatorPaint)
    }
}
