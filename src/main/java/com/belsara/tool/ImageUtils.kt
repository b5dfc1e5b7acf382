/*
 * Writes bitmaps to disk as PNG files.
 */
package com.belsara.tool

import android.graphics.Bitmap
import java.io.File

/**
 * 图片工具
 */
object ImageUtils {

    /**
     * 把bitmap存为dirPath目录下的fileName.png，成功返回true。
     */
    fun saveBitmap2Png(dirPath: String, fileName: String, bitmap: Bitmap?): Boolean {
        if (bitmap == null) return false
        return try {
            File(dirPath).mkdirs()
            // The result is compress's own success flag. Quality 100 is ignored for lossless PNG,
            // and any IO failure becomes false.
            File(dirPath, "$fileName.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
