package com.belsara.klubrun.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that reports a tap on its current page (a swipe is not a tap).
 */
class ClickableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onItemClickListener?.onItemClick(currentItem)
            return true
        }
    })

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Seen before the pages, which may consume the touch for zooming.
        tapDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
