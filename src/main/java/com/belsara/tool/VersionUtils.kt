package com.belsara.tool

import android.content.Context

/**
 * 版本信息
 */
object VersionUtils {

    /**
     * 应用的versionName，没有时为空字符串。
     */
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
