/*
 * Serves a fixed list of prebuilt image pages to a ViewPager, reusing each view rather than
 * creating one. The page view itself is the key the pager hands back, so isViewFromObject compares
 * identity.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.belsara.klubrun.widget.PinchImageView

/**
 * Pages of ready-made image views, one per picture, in list order.
 */
class ImageAdapter(private val context: Context, private val pages: ArrayList<PinchImageView>) : PagerAdapter() {

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        (page.parent as? ViewGroup)?.removeView(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
