/*
 * Lays out every adapter item at once, left to right in rows that wrap at the right padding. It
 * scrolls the whole block vertically by shifting the children. onLayoutChildren measures all items
 * and records the content height, and scrollVerticallyBy clamps scrolling between 0 and content
 * height minus view height. No views are recycled while scrolling, so all items stay attached.
 */
package com.belsara.layoutmanager

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * 流式布局：子项从左到右排列，放不下时换行，整体竖向滚动。
 * autoMeasure lets a wrap_content RecyclerView take the height of its rows.
 */
class FlowLayoutManager(context: Context, private val autoMeasure: Boolean) : RecyclerView.LayoutManager() {

    /**
     * Pixels the content is scrolled up. Layout subtracts it from each top, so a relayout keeps
     * the scroll position.
     */
    private var scrollOffset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = autoMeasure

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val maxRight = width - paddingRight
        var left = paddingLeft
        var top = paddingTop
        var rowHeight = 0
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            val itemWidth = w + lp.leftMargin + lp.rightMargin
            // A row that would overflow starts a new one; a row's first item always stays.
            if (left + itemWidth > maxRight && left > paddingLeft) {
                left = paddingLeft
                top += rowHeight
                rowHeight = 0
            }
            // The bounds include the margins, since layoutDecoratedWithMargins takes the outer box
            // and insets the view by its margins.
            layoutDecoratedWithMargins(view, left, top - scrollOffset, left + itemWidth, top + h + lp.topMargin + lp.bottomMargin - scrollOffset)
            left += itemWidth
            rowHeight = maxOf(rowHeight, h + lp.topMargin + lp.bottomMargin)
        }
        // Top of the last row plus its height. For example, paddingTop 0, rows 40 and 50 high and
        // paddingBottom 10 give 100.
        contentHeight = top + rowHeight + paddingBottom
        // After items are removed the old offset may point past the end.
        val fix = scrollOffset - maxOf(0, minOf(scrollOffset, contentHeight - height))
        if (fix != 0) {
            scrollOffset -= fix
            offsetChildrenVertical(fix)
        }
    }

    override fun canScrollVertically(): Boolean = contentHeight > height

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // Clamped to the range from -scrollOffset to contentHeight - height - scrollOffset. For
        // example, content 1000, height 800, offset 150 and dy 100 consume only 50.
        val consumed = maxOf(-scrollOffset, minOf(dy, contentHeight - height - scrollOffset))
        scrollOffset += consumed
        offsetChildrenVertical(-consumed)
        return consumed
    }
}
