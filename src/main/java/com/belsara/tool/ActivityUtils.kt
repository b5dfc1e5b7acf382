/*
 * Helpers that build an explicit Intent for a class, attach optional extras, and start it plainly
 * or for a result, plus a lookup of the foreground task's top activity class name.
 */
package com.belsara.tool

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * 打开Activity的工具方法
 */
object ActivityUtils {

    /**
     * 打开Activity，bundle作为extras。A null class opens nothing. From a context that is not an
     * activity the screen starts in a new task.
     */
    fun openActivity(context: Context, cls: Class<*>?, bundle: Bundle? = null) {
        if (cls == null) return
        val intent = Intent(context, cls)
        if (bundle != null) intent.putExtras(bundle)
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 以requestCode打开Activity并等待结果；context必须是Activity。
     */
    fun openActivity(context: Context, cls: Class<*>, requestCode: Int) {
        (context as Activity).startActivityForResult(Intent(context, cls), requestCode)
    }

    /**
     * Like the requestCode overload, but the bundle goes in as extras. The cast throws
     * ClassCastException when the context is not an Activity.
     */
    fun openActivity(context: Context, cls: Class<*>, bundle: Bundle, requestCode: Int) {
        (context as Activity).startActivityForResult(Intent(context, cls).putExtras(bundle), requestCode)
    }

    /**
     * 栈顶Activity的完整类名；取不到时为空字符串。
     */
    fun getTopActivity(context: Context): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getRunningTasks is deprecated and may return only the caller's own tasks, so the name
        // can be this app's activity or empty.
        @Suppress("DEPRECATION")
        return manager.getRunningTasks(1).firstOrNull()?.topActivity?.className ?: ""
    }
}
