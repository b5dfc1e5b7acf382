package com.belsara.klubrun.utils

import android.content.Context
import android.widget.ImageView
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.TextUtils
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

/**
 * Loads the Banner's pages with Glide; relative image paths are joined to the server base.
 */
class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        val source = if (path is String) TextUtils.getImgUrl(RiceHttpK.base_url, path) else path
        Glide.with(context).load(source).into(imageView)
    }
}
