/*
 * Keeps one cached option-dialog manager per context and fills its dialog with the choices for the
 * selected mode: a fixed two-item list for the first mode, and lists from the application's system
 * info for the rest. Callers chain setTitle, setMode and setOnCheckListener, each returning the
 * cached instance, then call show. Each manager builds its own dialog, so asking for a different
 * context also yields a fresh dialog.
 */
package com.belsara.klubrun.utils

import android.content.Context
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.dialog.TextOptionDialog

class TextSelectManager private constructor(var mContext: Context) {
    var mode = Mode.性别

    companion object {
        private var instance: TextSelectManager? = null

        // A new manager is created whenever the requested context differs from the cached one
        fun getInstance(mContext: Context): TextSelectManager {
            if (instance == null || mContext != instance!!.mContext) {
                instance = TextSelectManager(mContext)
            }
            return instance!!
        }
        enum class Mode {
            性别, 血型, 上衣尺寸, 裤子尺寸, 鞋子尺寸
        }
    }

    /**
     * The dialog starts with an empty list; only setMode fills it, so showing it before any
     * setMode call offers no options.
     */
    var textOptionDialog = TextOptionDialog(mContext, ArrayList())

    fun setTitle(title: String): TextSelectManager {
        textOptionDialog.setTitle(title)
        return instance!!
    }

    fun setMode(mode: Mode): TextSelectManager {
        instance!!.mode = mode
        initMode()
        return instance!!
    }

    private fun initMode(): TextSelectManager {
        when (this.mode) {
            Mode.性别 -> {
                val list = ArrayList<String>()
                list.add("男")
                list.add("女")
                textOptionDialog.setList(list)
            }
            Mode.血型 -> {
                // The system-info branches need systemInfo to be loaded already; the !! throws at
                // setMode if it is still null.
                textOptionDialog.setList(MyApplication.instance.systemInfo!!.boold_type)
            }
            Mode.上衣尺寸 -> {
                textOptionDialog.setList(MyApplication.instance.systemInfo!!.jacket_type)
            }
            Mode.裤子尺寸 -> {
                textOptionDialog.setList(MyApplication.instance.systemInfo!!.trousers_type)
            }
            Mode.鞋子尺寸 -> {
                textOptionDialog.setList(MyApplication.instance.systemInfo!!.shoes_type)
            }
        }
        return instance!!
    }

    fun setOnCheckListener(listener: TextOptionDialog.OnOkClickListener): TextSelectManager {
        textOptionDialog.onOkClickListener = listener
        return instance!!
    }

    fun show() {
        textOptionDialog.show()
    }
}
