/*
 * Extends the androidx Toolbar with an optional back arrow and one end-aligned action that can
 * appear as an icon or as text. Both action views are always added; setOkMode only switches which
 * one is visible. One listener is set on both views, so changing the mode keeps the click handler.
 * With no other handler, the back arrow calls onBackPressed on the activity found under the
 * context.
 */
package com.belsara.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.belsara.klubrun.R

/**
 * 标题栏：返回键，标题（app:title），右侧一个操作（图标或文字）。
 * title/setTitle come from androidx Toolbar. okMode: 0 shows the icon, 1 the text, 2 nothing.
 */
class RiceToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {

    private val okIcon = ImageView(context)
    private val okTextView = TextView(context)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RiceToolbar)
        // showBack defaults to true, so the back icon is shown unless the layout turns it off.
        if (a.getBoolean(R.styleable.RiceToolbar_showBack, true)) {
            setNavigationIcon(R.drawable.rice_ic_back)
            navigationContentDescription = "返回"
        }
        // Back goes through the host's onBackPressed until setOnBackClickListener replaces it.
        setNavigationOnClickListener { findActivity(getContext())?.onBackPressed() }
        // Uses the built-in ok drawable when the layout gives no okIcon, so icon mode never shows
        // an empty view.
        okIcon.setImageDrawable(a.getDrawable(R.styleable.RiceToolbar_okIcon) ?: context.getDrawable(R.drawable.rice_ic_ok))
        okTextView.text = a.getString(R.styleable.RiceToolbar_okText) ?: ""
        okTextView.setTextColor(context.resources.getColor(R.color.rice_toolbar_action))
        okTextView.gravity = Gravity.CENTER
        // 12dp of side padding, shared by both action views so the touch area matches in either
        // mode.
        val pad = (12 * resources.displayMetrics.density).toInt()
        okTextView.setPadding(pad, 0, pad, 0)
        okIcon.setPadding(pad, 0, pad, 0)
        addView(okIcon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        addView(okTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        // Without okMode the layout's okText, else its okIcon, decides what is shown.
        val defaultMode = if (a.hasValue(R.styleable.RiceToolbar_okText)) 1 else if (a.hasValue(R.styleable.RiceToolbar_okIcon)) 0 else 2
        setOkMode(a.getInt(R.styleable.RiceToolbar_okMode, defaultMode))
        a.recycle()
    }

    fun setOkText(text: String) {
        okTextView.text = text
        // Setting text always switches to text mode and hides the icon, even if okMode was 0.
        setOkMode(1)
    }

    fun setOkMode(mode: Int) {
        // Any mode other than 0 or 1 hides both views; they stay added and keep their listeners.
        okIcon.visibility = if (mode == 0) View.VISIBLE else View.GONE
        okTextView.visibility = if (mode == 1) View.VISIBLE else View.GONE
    }

    fun setOnOkClickListener(listener: View.OnClickListener) {
        okIcon.setOnClickListener(listener)
        okTextView.setOnClickListener(listener)
    }

    fun setOnBackClickListener(listener: View.OnClickListener) {
        setNavigationOnClickListener(listener)
    }

    /**
     * Peels ContextWrapper layers, such as a themed context, until an Activity is found. It
     * returns null otherwise, and then the default back click does nothing.
     */
    private fun findActivity(c: Context): Activity? = when (c) {
        is Activity -> c
        is ContextWrapper -> findActivity(c.baseContext)
        else -> null
    }
}
