package com.belsara.klubrun.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that fits its image to the view and lets the user zoom it with two fingers
 * (1x to 4x), drag it while zoomed, and double-tap to fit it again.
 */
class PinchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /** The user's zoom and pan, applied on top of the fit. */
    private val zoom = Matrix()
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = target / scale
            scale = target
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (scale <= MIN_SCALE) return false
            zoom.postTranslate(-dx, -dy)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoom.reset()
            scale = MIN_SCALE
            applyMatrix()
            return true
        }
    })

    // False while the ImageView constructor runs, which may already set a drawable.
    private var ready = false

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (!ready) return
        zoom.reset()
        scale = MIN_SCALE
        applyMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed or pinching, the pager must not take the drag as a page swipe.
        parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE || event.pointerCount > 1)
        return true
    }

    /** Fit-centre times the zoom, with the pan kept so the image covers or centres in the view. */
    private fun applyMatrix() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val matrix = Matrix()
        matrix.setRectToRect(bounds, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        matrix.postConcat(zoom)
        val shown = RectF(bounds)
        matrix.mapRect(shown)
        val dx = correction(shown.left, shown.right, width.toFloat())
        val dy = correction(shown.top, shown.bottom, height.toFloat())
        zoom.postTranslate(dx, dy)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private fun correction(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 4f
    }
}
