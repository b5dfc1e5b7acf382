/*
 * Builds request URLs from a base address and token kept in the companion object, and turns raw
 * response bytes into results. Each parser decodes the bytes with the platform default charset,
 * parses them through PublicModel.forjson and logs the URL and JSON. It then branches on the
 * response code. SUCCESS yields data or true. NO_DATA shows a prompt and opens SignupInfoActivity.
 * NO_TOKEN runs MyApplication.instance.clear() and restarts LauncherActivity in a fresh task. Any
 * other code toasts the server message. init should run before any URL is built, and token should
 * be assigned before getUrlWithToken, since empty values only produce a log warning and are
 * concatenated as they are.
 */
package com.belsara.klubrun.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.orhanobut.logger.Logger
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import java.nio.charset.Charset

class RiceHttpK {
    companion object {
        /**
         * Codes compared with resultBean.code. NO_TOKEN and NO_DATA trigger navigation in every
         * parser, SUCCESS is the only code that yields data, and FAIL is not matched separately,
         * so it falls into the generic branch.
         */
        const val NO_TOKEN = 20
        const val SUCCESS = 0
        const val NO_DATA = 999
        const val FAIL = 1
        /**
         * Shared mutable state read by every URL builder. init sets it, and token is only assigned
         * directly from outside this class.
         */
        var base_url = ""
        var token = ""
        const val TAG = "---RiceHttpK---"

        fun init(base: String) {
            // An empty base is still stored, so later URLs consist of the api path alone.
            if (TextUtils.isEmpty(base)) Log.e(TAG, "警告，服务器地址为空")
            base_url = base
        }

        fun getUrl(api: String): String {
            if (TextUtils.isEmpty(api)) Log.e(TAG, "警告，api地址为空")
            // Plain concatenation with no separator added: base "api/" with api "login" gives
            // "api/login".
            return base_url + api
        }

        fun getUrlWithToken(api: String): String {
            if (TextUtils.isEmpty(api)) Log.e(TAG, "警告，api地址为空")
            if (TextUtils.isEmpty(token)) Log.e(TAG, "警告，token为空")
            // The token is inserted as it is. Token "t1" with api "run/list" gives base +
            // "run/list?token=t1".
            return base_url + api + "?token=$token"
        }

        /** Parses the response and returns its data as [T], or null when the code is not SUCCESS. */
        inline fun <reified T : Any> getResultData(
            mContext: Context,
            bytes: ByteArray,
            url: String
        ): T? {
            // Picks a host that can call startActivityForResult. When this is null, the NO_DATA
            // branch falls back to a plain startActivity on mContext.
            val activity = if (mContext is AppCompatActivity) mContext
                else if (mContext is Fragment) mContext.activity as AppCompatActivity
                else null

            // The bytes are decoded with the device default charset, not one taken from the
            // response.
            val json = String(bytes, Charset.defaultCharset())
            val resultBean = PublicModel.forjson(json)
            Logger.d(url)
            Logger.json(json)
            when (resultBean.code) {
                // Deserializes the data string into T through kotson's reified fromJson, using the
                // Gson instance configured by StringNullAdapter.
                SUCCESS -> return StringNullAdapter.gson.fromJson<T>(resultBean.data)
                NO_DATA -> {
                    ToastUtil.showLong("请先完善资料")
                    val jumpIntent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    // Comparing the top activity's name keeps repeated NO_DATA responses from
                    // stacking several profile screens.
                    if (!top.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                        if (activity != null)
                            // Requests a result under the fixed request code 4672, which the same
                            // three parsers share.
                            activity.startActivityForResult(jumpIntent, 4672)
                        else mContext.startActivity(jumpIntent)
                    }
                }
                NO_TOKEN -> {
                    ToastUtil.showShort("请先登录")
                    // Runs before the launcher is started, so the restart follows the clear call.
                    MyApplication.instance.clear()
                    val jumpIntent = Intent(MyApplication.instance, LauncherActivity::class.java)
                    // NEW_TASK is needed because the launch comes from the application context
                    // rather than an activity. CLEAR_TASK drops the existing back stack, so back
                    // navigation cannot return to screens that required the old token.
                    jumpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val bundle = Bundle()
                    // The toMain flag travels to LauncherActivity as an extra.
                    bundle.putBoolean("toMain", true)
                    jumpIntent.putExtras(bundle)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    // Skips the restart when the launcher is already on top, so bursts of NO_TOKEN
                    // responses open it only once.
                    if (!top.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                        MyApplication.instance.startActivity(jumpIntent)
                    }
                }
                else -> ToastUtil.showShort(resultBean.message)
            }
            // Reached for every code except SUCCESS, after that branch's toast or navigation has
            // already happened.
            return null
        }

        /**
         * Controls only whether the server message is toasted on success or on the generic failure
         * branch. The NO_DATA and NO_TOKEN branches toast their fixed text whatever is chosen.
         */
        enum class ShowToast {
            NONE,
            ONLY_ERROR,
            ONLY_SUCCESS,
            ALL
        }

        /**
         * Runs the same dispatch as getResultData but reports only whether the code was SUCCESS.
         * The default ALL also toasts the server message on success.
         */
        fun getResult(
            mContext: Context,
            bytes: ByteArray,
            url: String,
            showToast: ShowToast = ShowToast.ALL
        ): Boolean {
            val activity = if (mContext is AppCompatActivity)
                mContext
            else if (mContext is Fragment)
                mContext.activity as AppCompatActivity
            else
                null

            val json = String(bytes, Charset.defaultCharset())
            val resultBean = PublicModel.forjson(json)

            Logger.d(url)
            Logger.json(json)
            when (resultBean.code) {
                SUCCESS -> {
                    if (showToast == ShowToast.ALL || showToast == ShowToast.ONLY_SUCCESS) ToastUtil.showShort(
                        resultBean.message
                    )
                }
                NO_DATA -> {
                    ToastUtil.showLong("请先完善资料")
                    val jumpIntent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    if (!top.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                        if (activity != null)
                            activity.startActivityForResult(jumpIntent, 4672)
                        else mContext.startActivity(jumpIntent)
                    }
                }
                NO_TOKEN -> {
                    ToastUtil.showShort("请先登录")
                    MyApplication.instance.clear()
                    val jumpIntent = Intent(MyApplication.instance, LauncherActivity::class.java)
                    jumpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val bundle = Bundle()
                    bundle.putBoolean("toMain", true)
                    jumpIntent.putExtras(bundle)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    if (!top.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                        MyApplication.instance.startActivity(jumpIntent)
                    }
                }
                else -> {
                    if (showToast == ShowToast.ALL || showToast == ShowToast.ONLY_ERROR) ToastUtil.showShort(
                        resultBean.message
                    )
                }
            }
            // Evaluated after the when, so navigation side effects have already run by the time
            // false is returned.
            return resultBean.code == SUCCESS
        }

        /**
         * Returns the raw data string without deserializing it. The default ONLY_ERROR keeps
         * success messages silent.
         */
        fun getResultString(
            mContext: Context,
            bytes: ByteArray,
            url: String,
            showToast: ShowToast = ShowToast.ONLY_ERROR
        ): String {
            val activity = if (mContext is AppCompatActivity)
                mContext
            else if (mContext is Fragment)
                mContext.activity as AppCompatActivity
            else
                null

            val json = String(bytes, Charset.defaultCharset())
            val resultBean = PublicModel.forjson(json)
            Logger.d(url)
            Logger.json(json)
            when (resultBean.code) {
                SUCCESS -> {
                    if (showToast == ShowToast.ALL || showToast == ShowToast.ONLY_SUCCESS) ToastUtil.showShort(
                        resultBean.message
                    )
                    // Returns the data string unchanged. If the server sends an empty data string,
                    // the caller sees the same value as on failure.
                    return resultBean.data
                }
                NO_DATA -> {
                    ToastUtil.showLong("请先完善资料")
                    val jumpIntent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    if (!top.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                        if (activity != null)
                            activity.startActivityForResult(jumpIntent, 4672)
                        else mContext.startActivity(jumpIntent)
                    }
                }
                NO_TOKEN -> {
                    ToastUtil.showShort("请先登录")
                    MyApplication.instance.clear()
                    val jumpIntent = Intent(MyApplication.instance, LauncherActivity::class.java)
                    jumpIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    val bundle = Bundle()
                    bundle.putBoolean("toMain", true)
                    jumpIntent.putExtras(bundle)
                    val top = ActivityUtils.getTopActivity(MyApplication.instance)
                    if (!top.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                        MyApplication.instance.startActivity(jumpIntent)
                    }
                }
                else -> {
                    if (showToast == ShowToast.ALL || showToast == ShowToast.ONLY_ERROR) ToastUtil.showShort(
                        resultBean.message
                    )
                }
            }
            // Every code except SUCCESS ends here with an empty string.
            return ""
        }
    }
}
