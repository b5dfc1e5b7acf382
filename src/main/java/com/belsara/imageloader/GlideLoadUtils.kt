package com.belsara.imageloader

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Glide加载图片。url may be a web address or a local file path.
 */
object GlideLoadUtils {

    fun getInstance(): GlideLoadUtils = this

    /** Does nothing when there is no view. */
    fun glideLoad(context: Context, url: String, imageView: ImageView?) {
        if (imageView == null) return
        Glide.with(context).load(url).into(imageView)
    }

    /** Crops to the view and rounds the corners by radius pixels. */
    fun glideLoad(context: Context, url: String, radius: Int, imageView: ImageView) {
        Glide.with(context).load(url).transform(CenterCrop(), RoundedCorners(radius)).into(imageView)
    }

    /** Shows placeholder while loading and when the load fails. */
    fun glideLoad(context: Context, url: String, imageView: ImageView, placeholder: Int) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }
}
