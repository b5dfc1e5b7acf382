package com.belsara.klubrun.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that, once startAutoScroll() is called, moves to the next page every few seconds
 * (wrapping to the first) while it is attached, and waits while the user touches it.
 */
class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var autoScroll = false

    private val next = Runnable {
        val count = adapter?.count ?: 0
        if (count > 1) currentItem = (currentItem + 1) % count
        schedule()
    }

    fun startAutoScroll() {
        autoScroll = true
        schedule()
    }

    private fun schedule() {
        removeCallbacks(next)
        if (autoScroll && isAttachedToWindow) postDelayed(next, INTERVAL_MS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> removeCallbacks(next)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> schedule()
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        const val INTERVAL_MS = 3000L
    }
}
