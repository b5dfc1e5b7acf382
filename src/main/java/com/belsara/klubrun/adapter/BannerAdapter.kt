/*
 * Supplies a ViewPager with a fresh center-cropped ImageView per banner, loaded through Glide from
 * the banner's image path. The view itself is the page key, so isViewFromObject compares identity
 * and destroyItem simply detaches it.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.belsara.klubrun.model.BannerModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.TextUtils
import com.bumptech.glide.Glide

/**
 * One page per banner, showing its image.
 */
class BannerAdapter(private val context: Context, private val list: MutableList<BannerModel>) : PagerAdapter() {

    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        // Relative paths are joined to base_url, while http(s) urls pass unchanged.
        Glide.with(context).load(TextUtils.getImgUrl(RiceHttpK.base_url, list[position].image)).into(image)
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
