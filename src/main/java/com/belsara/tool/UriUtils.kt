package com.belsara.tool

import android.content.Context
import android.net.Uri

/**
 * Uri工具
 */
object UriUtils {

    /**
     * Uri对应的本地文件路径，取不到时为空字符串。
     */
    fun getFileFromUri(context: Context, uri: Uri?): String = FileUtils2(context).getFilePathByUri(uri) ?: ""
}
