// Stand-in for the Banner library 1.4.x (com.youth.banner): an auto-playing ViewPager of images.
package com.youth.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

/**
 * Shows one ViewPager page per setImages item, filled by the ImageLoader, and after start()
 * advances one page every delayTime ms, wrapping from the last page to the first, until the view
 * is detached; a page click reports that page's index.
 */
class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private var imageLoader: ImageLoader? = null
    private val images = mutableListOf<Any?>()
    private var delayTime = 2000
    private var listener: OnBannerListener? = null
    private val autoPlay = object : Runnable {
        override fun run() {
            val count = pager.adapter?.count ?: 0
            if (count > 1) {
                pager.currentItem = (pager.currentItem + 1) % count
                postDelayed(this, delayTime.toLong())
            }
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageLoader(loader: ImageLoader): Banner = apply { imageLoader = loader }

    fun setImages(list: List<*>?): Banner = apply {
        images.clear()
        if (list != null) images.addAll(list)
    }

    fun setDelayTime(delay: Int): Banner = apply { delayTime = delay }

    /** This stand-in draws no page indicator, so there is nothing to place. */
    @Suppress("UNUSED_PARAMETER")
    fun setIndicatorGravity(gravity: Int): Banner = this

    fun setOnBannerListener(listener: OnBannerListener): Banner = apply { this.listener = listener }

    /** Builds one page per image and starts turning them every delayTime ms. */
    fun start(): Banner = apply {
        removeCallbacks(autoPlay)
        pager.adapter = Pages(images.toList())
        postDelayed(autoPlay, delayTime.toLong())
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoPlay)
        super.onDetachedFromWindow()
    }

    private inner class Pages(val items: List<Any?>) : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val loader = imageLoader ?: throw IllegalStateException("Please set images loader.")
            val view = loader.createImageView(context)
            items[position]?.let { loader.displayImage(context, it, view) }
            view.setOnClickListener { listener?.OnBannerClick(position) }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
