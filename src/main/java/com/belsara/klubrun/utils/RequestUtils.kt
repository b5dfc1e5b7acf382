/*
 * Wraps the app's authenticated POST calls for uploading an image, submitting a comment and
 * renewing a membership, all built with the Http DSL. Each call sends the current user's access
 * token, shows this instance's loading dialog from start to finish, and passes its outcome to the
 * caller as a Bundle through OnRequestSuccessListener. Upload and renewal responses are parsed by
 * getResultData, which also redirects to the login or profile screens on specific codes. Uploads
 * first go through zipImage, whose empty-path result makes the upload fall back to the original
 * file.
 */
package com.belsara.klubrun.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.RLoadingDialog
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.model.OrderNumberModel
import com.belsara.klubrun.resultmodel.SrcModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import top.zibin.luban.Luban
import java.nio.charset.Charset
import java.util.HashMap

class RequestUtils(var mContext: Context) {
    companion object {
        private var instance: RequestUtils? = null
        fun getInstance(context: Context): RequestUtils {
            // A new instance replaces the cached one whenever a different context is passed, so
            // only the most recent context and its loading dialog are kept.
            if (instance == null || instance!!.mContext != context) {
                instance = RequestUtils(context)
            }
            return instance!!
        }
    }

    /**
     * Uploads an image; by default it is compressed first and the original is used if compression fails.
     */
    fun uploadFile(path: String, b: Bundle? = null, onRequestSuccessListener: OnRequestSuccessListener, enableZip: Boolean = true) {
        if (enableZip)
            // The callback calls uploadFile again with enableZip false, so the upload branch runs
            // exactly once after compression, whatever its outcome.
            zipImage(path, object : OnZipCompleteListener {
                override fun onZipComplete(zippedPath: String) {
                    // zipImage reports an empty path when compression throws, which is how the
                    // fallback to the original path is chosen.
                    if (TextUtils.isNotEmpty(zippedPath))
                        uploadFile(zippedPath, b, onRequestSuccessListener, enableZip = false)
                    else
                        uploadFile(path, b, onRequestSuccessListener, enableZip = false)
                }

            })
        else
            Http.post {
                url = RiceHttpK.getUrl("upload-image")
                files {
                    "file" - path
                }
                onStart { loadingDialog.show() }
                onFinish { loadingDialog.dismiss() }
                // MyApplication.instance.user must be set before calling, since its token is read
                // with a non-null assertion.
                params {
                    "access_token" - MyApplication.instance.user!!.access_token
                }
                onSuccess {
                    // The model is null for any code other than success, and then the listener
                    // still receives a bundle whose "url" is an empty string.
                    val model = getResultData<SrcModel>(this@RequestUtils.mContext, it, url)
                    // When the caller passes a bundle, that same object is filled in and returned,
                    // so its existing extras travel through to the listener.
                    val bundle = b ?: Bundle()
                    bundle.putString("url", model?.src ?: "")
                    onRequestSuccessListener.onRequestSuccess(bundle)
                }
                onFail {
                    var msg = it.message
                    // The check is case sensitive; a message like "java.net.SocketTimeoutException
                    // ..." is logged in full and replaced by a fixed text before the toast.
                    if ((it.message ?: "").contains("java", ignoreCase = false)) {
                        Logger.e(msg ?: "")
                        msg = "未知错误"
                    }
                    ToastUtil.showShort(msg)
                }
            }
    }

    interface OnRequestSuccessListener {
        fun onRequestSuccess(b: Bundle)
    }

    /**
     * Shared by every request made through this instance, so overlapping requests show and dismiss
     * the same dialog.
     */
    val loadingDialog = RLoadingDialog(mContext, false)

    fun sendComment(map: HashMap<String, String>, b: Bundle? = null, onRequestSuccessListener: OnRequestSuccessListener) {
        Http.post {
            url = RiceHttpK.getUrl("submit-comment")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                // Caller-supplied entries are added after the token, one parameter per map entry.
                map.forEach {
                    it.key - it.value
                }
            }
            onStart { loadingDialog.show() }
            onFinish { loadingDialog.dismiss() }
            onSuccess {
                // The listener is called only when getResult reports success; otherwise the caller
                // gets no callback at all.
                if (RiceHttpK.getResult(this@RequestUtils.mContext, it, url)) {
                    val bundle = b ?: Bundle()
                    onRequestSuccessListener.onRequestSuccess(bundle)
                }
            }
            onFail {
                var msg = it.message
                if ((it.message ?: "").contains("java", ignoreCase = false)) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    fun renewVip(b: Bundle? = null, onRequestSuccessListener: OnRequestSuccessListener) {
        Http.post {
            url = RiceHttpK.getUrl("renew-member-order")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
            }
            onStart { loadingDialog.show() }
            onFinish { loadingDialog.dismiss() }
            onSuccess {
                val bundle = b ?: Bundle()
                val model = getResultData<OrderNumberModel>(this@RequestUtils.mContext, it, url)
                // Order fields are added only for a parsed model with a positive price; with price
                // 0 or a failed parse the listener still fires, but the bundle has no "type",
                // "orderNumber" or "price" keys.
                if (model != null && model.price > 0) {
                    bundle.putString("type", "renew")
                    bundle.putString("orderNumber", model.order_number)
                    bundle.putString("price", model.price.toString())
                }
                onRequestSuccessListener.onRequestSuccess(bundle)
            }
            onFail {
                var msg = it.message
                if ((it.message ?: "").contains("java", ignoreCase = false)) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    /**
     * Parses a response: returns the data on code 0, sends the user to login on code 20
     * and to the profile form on code 999, and shows the server message otherwise.
     */
    private inline fun <reified T : Any> getResultData(context: Context, byts: ByteArray, url: String?): T? {
        var result: T? = null
        var activity: AppCompatActivity? = null
        // The resolved activity is needed only to start the profile form for a result.
        if (context is AppCompatActivity) {
            activity = context
        } else if ((context as Any) is Fragment) {
            activity = (context as Fragment).activity as AppCompatActivity
        }
        // The body is decoded with the platform default charset before being parsed into a
        // PublicModel.
        val s = String(byts, Charset.defaultCharset())
        val data = PublicModel.forjson(s)
        Logger.d(url)
        Logger.json(s)
        when (data.code) {
            // The reified type parameter lets the payload in data.data be deserialized straight
            // into T.
            RiceHttpK.SUCCESS -> result = StringNullAdapter.gson.fromJson<T>(data.data)
            RiceHttpK.NO_TOKEN -> {
                ToastUtil.showShort("请先登录")
                // The session is cleared before the launcher is started in a fresh task that
                // replaces the back stack.
                MyApplication.instance.clear()
                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val bundle = Bundle()
                bundle.putBoolean("toMain", true)
                intent.putExtras(bundle)
                // Skipped when the launcher is already on top, so repeated token failures do not
                // stack launcher screens.
                if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                    MyApplication.instance.startActivity(intent)
                }
            }
            RiceHttpK.NO_DATA -> {
                ToastUtil.showLong("请先完善资料")
                val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                    if (activity != null) {
                        // Started for a result so the calling activity can react when the profile
                        // form closes.
                        activity.startActivityForResult(intent, 4672)
                    } else {
                        context.startActivity(intent)
                    }
                }
            }
            else -> ToastUtil.showShort(data.message)
        }
        // Null for every code except success, which callers must handle.
        return result
    }

    interface OnZipCompleteListener {
        fun onZipComplete(path: String)
    }

    private fun zipImage(path: String, onZipCompleteListener: OnZipCompleteListener) {
        Observable.create<String> {
            // No scheduler is applied, so Luban's compression runs synchronously on the thread
            // that subscribes; an exception here, including an empty result list, is routed to
            // onError.
            val file = Luban.with(mContext).load(path).get()[0]
            it.onNext(file.path)
        }
            .subscribe(object : Observer<String> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: String) {
                    onZipCompleteListener.onZipComplete(t)
                }

                override fun onError(e: Throwable) {
                    // An empty path tells the caller that compression failed.
                    onZipCompleteListener.onZipComplete("")
                }
            })
    }
}
