// Stand-in for MMKV (com.tencent.mmkv): a key-value store kept in the app's private SharedPreferences instead of the native library.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /** A null value removes the key. */
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        private var appContext: Context? = null
        private var default: MMKV? = null

        /** Returns the directory the store lives in. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            default = null
            return appContext!!.filesDir.parent + "/shared_prefs"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = appContext ?: throw IllegalStateException("You should call MMKV.initialize() first.")
            return default ?: MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)).also { default = it }
        }
    }
}
