/*
 * Turns second counts and epoch-millisecond timestamps into text and reads the current clock. The
 * functions are stateless, and each format uses Locale.US, so the digits stay ASCII whatever the
 * device language.
 */
package com.belsara.tool

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间工具
 */
object TimeUtils {

    /**
     * 秒数转为"时:分:秒"，例如3725为"01:02:05"。
     */
    fun sToHMs(seconds: Long): String =
        String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

    /**
     * Widens to Long so both overloads share one format; 3725 gives "01:02:05" either way.
     */
    fun sToHMs(seconds: Int): String = sToHMs(seconds.toLong())

    /**
     * 当前时间戳，默认毫秒，inSeconds为true时为秒。
     */
    fun getNowTimestamp(inSeconds: Boolean = false): Long {
        val now = System.currentTimeMillis()
        return if (inSeconds) now / 1000 else now
    }

    /**
     * 毫秒时间戳文本转为"yyyy-MM-dd HH:mm:ss"。
     */
    fun timestamp2Time(ts: String): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ts.toLong()))
}
