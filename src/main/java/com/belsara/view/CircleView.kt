/*
 * Draws one anti-aliased filled circle, centred in the view and coloured from a resource.
 */
package com.belsara.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.belsara.klubrun.R

/**
 * 红点：在自身范围内画一个实心圆。
 */
class CircleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.color = context.resources.getColor(R.color.rice_dot)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the shorter side, so a 40×20 view gets a 10px dot that touches its
        // top and bottom.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
