// Stand-in for ImmersionBar (com.gyf.barlibrary): sets an activity's status and navigation bar colours and keyboard handling.
package com.gyf.barlibrary

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup

class ImmersionBar private constructor(private val activity: Activity) {
    private var statusBarColor: Int? = null
    private var navigationBarColor: Int? = null
    private var fitsSystemWindows = false
    private var keyboardEnable = false
    private var keyboardMode = 0
    private var keyboardListener: OnKeyboardListener? = null

    fun statusBarColor(colorRes: Int) = apply { statusBarColor = activity.getColor(colorRes) }
    fun navigationBarColor(colorRes: Int) = apply { navigationBarColor = activity.getColor(colorRes) }

    /** Only Flyme (Meizu) systems have a separate status bar font colour, so elsewhere this does nothing. */
    @Suppress("UNUSED_PARAMETER")
    fun flymeOSStatusBarFontColor(colorRes: Int) = this

    fun fitsSystemWindows(fits: Boolean) = apply { fitsSystemWindows = fits }
    fun keyboardEnable(enable: Boolean) = apply { keyboardEnable = enable }
    fun keyboardMode(mode: Int) = apply { keyboardMode = mode }
    fun setOnKeyboardListener(listener: OnKeyboardListener) = apply { keyboardListener = listener }

    fun init() {
        val window = activity.window
        statusBarColor?.let { window.statusBarColor = it }
        navigationBarColor?.let { window.navigationBarColor = it }
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (fitsSystemWindows) content.getChildAt(0)?.fitsSystemWindows = true
        // Unlike this stub, the real ImmersionBar also pads the content so a focused input stays
        // above the open keyboard. Here, enabling the keyboard only sets the soft input mode and
        // reports when the keyboard opens or closes.
        if (keyboardEnable) {
            window.setSoftInputMode(keyboardMode)
            var popup = false
            content.viewTreeObserver.addOnGlobalLayoutListener {
                val visible = Rect().also { content.getWindowVisibleDisplayFrame(it) }
                val height = content.rootView.height - visible.bottom
                val nowPopup = height > content.rootView.height / 4
                if (nowPopup != popup) {
                    popup = nowPopup
                    keyboardListener?.onKeyboardChange(popup, if (popup) height else 0)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = ImmersionBar(activity)
    }
}
