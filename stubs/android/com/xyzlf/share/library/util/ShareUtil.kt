// Stand-in for the xyzlf share library's ShareUtil (com.xyzlf.share.library.util): shares through the system chooser.
package com.xyzlf.share.library.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.xyzlf.share.library.bean.ShareEntity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * No WeChat/QQ share service here, so every channel opens the system share chooser with the text and link;
 * the image is saved as the library does.
 */
object ShareUtil {

    @JvmStatic
    fun startShare(activity: Activity?, channel: Int, data: ShareEntity, requestCode: Int) {
        if (activity == null || activity.isFinishing) return
        val text = listOfNotNull(data.content, data.url).filter { it.isNotEmpty() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, data.title)
            .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivityForResult(Intent.createChooser(send, data.title), requestCode)
    }

    /** Saves the bitmap as <external files dir>/<package>_share_pic.png; null when there is no bitmap or dir. */
    @JvmStatic
    fun saveBitmapToSDCard(context: Context?, bitmap: Bitmap?): String? {
        if (context == null || bitmap == null) return null
        val dir = context.getExternalFilesDir(null) ?: return null
        val file = File(dir, context.packageName + "_share_pic.png")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: IOException) {
            null
        }
    }
}
