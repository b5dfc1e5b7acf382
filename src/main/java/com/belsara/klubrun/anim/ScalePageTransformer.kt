package com.belsara.klubrun.anim

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Shrinks the pages beside the current one, so that with a negative page margin they peek out
 * smaller behind it. With fade, those pages are also dimmed.
 */
class ScalePageTransformer(private val fade: Boolean) : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val offset = abs(position).coerceAtMost(1f)
        val scale = MAX_SCALE - (MAX_SCALE - MIN_SCALE) * offset
        page.scaleX = scale
        page.scaleY = scale
        if (fade) page.alpha = MAX_ALPHA - (MAX_ALPHA - MIN_ALPHA) * offset
    }

    companion object {
        private const val MAX_SCALE = 1f
        private const val MIN_SCALE = 0.85f
        private const val MAX_ALPHA = 1f
        private const val MIN_ALPHA = 0.6f
    }
}
