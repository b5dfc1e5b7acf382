/*
 * Derives thumbnails, durations and cover images from video files using ThumbnailUtils and
 * MediaMetadataRetriever. Each method creates its own retriever. The thumbnail methods and
 * getFileDuration catch exceptions and fall back to null or 0. getVedioDuration and getCover let
 * errors from setDataSource reach the caller. The getVideoThumb overload without a kind and the
 * one-argument getCover delegate to their fuller overloads, and getCover writes the chosen frame
 * as a PNG through ImageUtils.
 */
package com.belsara.tool

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 视频相关工具类
 */

object VideoUtils {

    /**
     * 获取视频缩略图
     * @param videoPath
     * @param kind
     * @return
     */
    @JvmStatic
    fun getVideoThumb(videoPath: String, kind: Int): Bitmap? {
        return ThumbnailUtils.createVideoThumbnail(videoPath, kind)
    }

    /**
     * 获取视频缩略图
     * @param videoPath
     * @return
     */
    @JvmStatic
    fun getVideoThumb(videoPath: String): Bitmap? {
        // FULL_SCREEN_KIND requests the larger thumbnail size rather than MICRO_KIND.
        return getVideoThumb(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
    }

    /**
     * 获取视频缩略图。
     * @param context
     * @param videoUri
     * @return
     */
    @JvmStatic
    fun createVideoThumbnail(context: Context, videoUri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)
            // frameAtTime with no time returns a frame chosen by the retriever; after any caught
            // exception the bitmap stays null.
            bitmap = retriever.frameAtTime
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
        } finally {
            // release is wrapped on its own, so a failure while releasing is only logged and the
            // bitmap is still returned.
            try {
                retriever.release()
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }

        }
        return bitmap
    }

    /**
     * 获取视频缩略图。
     * @param videoPath
     * @param width
     * @param height
     * @return
     */
    @JvmStatic
    fun createVideoThumbnail(videoPath: String, width: Int,
                             height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            // On API 14 and above the overload that takes a header map is used, here with an empty
            // map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(videoPath, HashMap())
            } else {
                retriever.setDataSource(videoPath)
            }
            bitmap = retriever.frameAtTime
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
        } finally {
            try {
                retriever.release()
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
            }

        }
        return bitmap
    }

    /**
     * android获取视频的时长
     *
     * @param path
     * @return
     */
    @JvmStatic
    fun getVedioDuration(path: String): String? {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(path)
        // also releases the retriever after the read and still returns the duration text in
        // milliseconds, or null when the key is absent.
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).also { mmr.release() }
    }

    /**
     * 获取视频时长
     *
     * @param context
     * @param file
     * @return
     */
    @JvmStatic
    fun getFileDuration(context: Context, file: File): Long {
        var iDuration: Long = 0
        val metadataRetriever = MediaMetadataRetriever()
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(file.absolutePath)
            // The retriever reads through the stream's file descriptor, so the stream is closed
            // only in finally, after release.
            metadataRetriever.setDataSource(fis.fd)
            // The duration arrives as milliseconds text, so "15000" becomes 15000L; a missing or
            // unparsable value is caught as a RuntimeException and leaves 0.
            iDuration = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    .toLong()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            metadataRetriever.release()
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return iDuration
    }

    /**
     * 获取视频封面
     * @param file
     * @return
     */
    @JvmStatic
    fun getCover(file: File): String? {
        // Saves the cover next to the video, in an OriPicture folder under the file's parent
        // directory.
        return getCover(file, file.parentFile.path)
    }

    /**
     * 获取视频封面
     * @param file
     * @param coverSavePath
     * @return
     */
    @JvmStatic
    fun getCover(file: File, coverSavePath: String): String? {
        var coverPhoto: String? = null;
        val media = MediaMetadataRetriever()
        media.setDataSource(file.absolutePath)
        // The frame is taken at 1000 microseconds and snapped back to the nearest earlier sync
        // frame.
        val frameAtTime = media.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
        media.release()
        val pictureFolder = File(coverSavePath + "/" + "OriPicture/")
        if (!pictureFolder.exists()) {
            pictureFolder.mkdirs()
        }
        // The PNG is named after the file name up to its first dot, so clip.v2.mp4 gives clip.png;
        // null is returned when saving fails.
        if (ImageUtils.saveBitmap2Png(pictureFolder.path, file.name.substring(0, file.name
                        .indexOf(".")), frameAtTime)) {
            coverPhoto = (pictureFolder.path + "/" + file.name.substring(0, file.name
                    .indexOf("."))
                    + ".png")
        }
        return coverPhoto
    }
}
