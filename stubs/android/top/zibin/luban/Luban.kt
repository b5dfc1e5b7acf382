// Stand-in for Luban (top.zibin.luban): shrinks images to JPEG copies in the app's cache.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {
    private val paths = mutableListOf<String>()

    fun load(path: String) = apply { paths.add(path) }

    /** Compresses every loaded image now, on the calling thread, and returns the new files in order. */
    @Throws(IOException::class)
    fun get(): List<File> = paths.mapIndexed { i, path -> compress(path, i) }

    private fun compress(path: String, index: Int): File {
        // As Luban's default ignoreBy(100): files of 100 KB or less are handed back as they are.
        if (File(path).length() <= LEAST_COMPRESS_KB * 1024L) return File(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $path")
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("cannot decode: $path")
        val dir = File(context.cacheDir, "luban_disk_cache").apply { mkdirs() }
        val target = File(dir, "${System.currentTimeMillis()}_$index.jpg")
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return target
    }

    companion object {
        private const val MAX_SIDE = 1280
        private const val LEAST_COMPRESS_KB = 100
        private const val QUALITY = 60

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }
}
