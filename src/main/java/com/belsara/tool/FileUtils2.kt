package com.belsara.tool

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * 由Uri取得本地文件路径。
 */
class FileUtils2(private val context: Context) {

    /**
     * file:// gives its path. content:// gives the media file's path when the provider names
     * one; otherwise the content is copied into the cache folder under its display name and that
     * copy's path is returned. null when there is nothing to read.
     */
    fun getFilePathByUri(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        val resolver = context.contentResolver
        var name: String? = null
        try {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    @Suppress("DEPRECATION")
                    val data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (data >= 0 && !cursor.isNull(data) && File(cursor.getString(data)).exists()) {
                        return cursor.getString(data)
                    }
                    val display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (display >= 0) name = cursor.getString(display)
                }
            }
            val input = resolver.openInputStream(uri) ?: return null
            val file = File(context.cacheDir, name ?: uri.lastPathSegment ?: "file")
            input.use { i -> file.outputStream().use { o -> i.copyTo(o) } }
            return file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
