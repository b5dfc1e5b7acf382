// Stand-in for the Umeng push SDK's PushAgent (com.umeng.message): registration hands out a device token made here.
package com.umeng.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * No push service here: registration makes a device token once, keeps it in the app's private preferences across
 * starts, and answers on the main thread.
 */
class PushAgent private constructor(private val context: Context) {

    fun register(callback: IUmengRegisterCallback) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var token = prefs.getString(KEY_TOKEN, null)
        if (token.isNullOrEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_TOKEN, token).apply()
        }
        val deviceToken: String = token
        Handler(Looper.getMainLooper()).post { callback.onSuccess(deviceToken) }
    }

    companion object {
        private const val PREFS = "push_agent"
        private const val KEY_TOKEN = "device_token"

        /** A fresh agent on the application context each time; the token itself lives in the preferences. */
        @JvmStatic
        fun getInstance(context: Context): PushAgent = PushAgent(context.applicationContext ?: context)
    }
}
