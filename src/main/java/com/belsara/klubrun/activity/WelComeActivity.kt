/*
 * Splash screen that gates startup on five permissions and on app data being ready, then routes
 * the user onward. initView builds the two dialogs and either calls load straight away or shows
 * the permission dialog, whose OK leads to initPermission(true) and then back through
 * onRequestPermissionsResult. load polls MyApplication on a background thread until systemInfo and
 * deviceToken exist. It then goes to LauncherActivity when no user is stored, or else watches the
 * live user and opens MainActivity in a fresh task. retryCount is shared between the polling
 * thread and the no-network dialog's retry button.
 */
package com.belsara.klubrun.activity

import android.Manifest
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.belsara.base.RiceBaseActivity
import com.belsara.dialog.OkCancelDialog
import com.belsara.dialog.OkDialog
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.model.UserModel
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class WelComeActivity : RiceBaseActivity() {
    /**
     * Built in initView. OK restarts the retry countdown by resetting retryCount, and cancel
     * finishes the activity while load keeps polling.
     */
    lateinit var noNetDialog: OkCancelDialog
    lateinit var getPermissionDialog: OkDialog
    /**
     * Set to true only in the non-forced branch of initPermission.
     */
    var hasPermission = false
    /**
     * Counts polling passes in load. It is incremented on the background thread and reset to 1
     * from the dialog on the UI thread.
     */
    var retryCount = 0
    var isWaitingForUser = true
    override fun clear() {

    }

    override fun getIntentData() {

    }

    init {
        setStatusBarColorId(R.color.white)
        setNavigationBarColorId(R.color.white)
        setWhiteNavigationBarIcon(false)
        setWhiteStatusBarIcon(false)
        // isWaitingForUser starts true so the first non-null user from getLiveUser triggers
        // navigation.
        isWaitingForUser=true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    /**
     * Both dialogs are built before the permission check because either branch may use them:
     * load's thread can show noNetDialog and the else branch shows getPermissionDialog.
     */
    override fun initView() {
        noNetDialog = OkCancelDialog(mContext)
        noNetDialog.setInfo("无法连接服务器，请检查您的网络连接后重试。")
        noNetDialog.setOkText("重试")
        noNetDialog.setCancleText("退出")
        noNetDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
            override fun onOkClick() {
                // Resetting to 1 means the next check that shows the dialog is 20 passes away:
                // passes compare 1 through 20 and fail, then 21 > 20 shows it about 21 seconds
                // later.
                retryCount = 1
            }
        })
        noNetDialog.setOnCancelListener {
            finish()
        }

        getPermissionDialog = OkDialog(this)
        getPermissionDialog.setInfo("您必须授予权限才能正常使用本软件，情点击下方按钮开始授权。")

        getPermissionDialog.setOnOkClickListener(object : OkDialog.OnOkClickListener {
            override fun onOkClick() {
                initPermission(true)
            }
        })

        if (hasAllPermissions()) {
            load()
        } else {
            getPermissionDialog.show()
        }
    }


    /**
     * True only when every one of the five permissions is granted. This is the same set that
     * initPermission requests.
     */
    private fun hasAllPermissions(): Boolean {
        val canWriteStorage = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val canReadStorage = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val hasInternet = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.INTERNET
        ) == PackageManager.PERMISSION_GRANTED
        val hasNetworkState = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
        val hasWifiState = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.ACCESS_WIFI_STATE
        ) == PackageManager.PERMISSION_GRANTED
        return canWriteStorage && canReadStorage && hasInternet&& hasNetworkState&& hasWifiState
    }

    private fun load() {
        // Emits no items, only onComplete. A background thread checks once per second until
        // MyApplication has systemInfo and a non-empty deviceToken, so startup waits here as long
        // as either is missing; after about 20 s of waiting the no-network dialog shows.
        val observable = Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            Thread {
                // Wait until the system info and the device token are available
                while (MyApplication.instance?.systemInfo == null || TextUtils.isEmpty(MyApplication.instance?.deviceToken)) {
                    Thread.sleep(1000)
                    // Post-increment compares the old value, so from 0 the checks at 0 to 20 fail
                    // and the 22nd pass (21 > 20) shows the dialog, about 22 s in. After that,
                    // show is called again on every pass until retryCount is reset.
                    if (retryCount++ >20) {
                        runOnUiThread { noNetDialog.show() }
                    }
                }
                // onComplete runs on this background thread, which is why the observer posts its
                // work with runOnUiThread.
                emitter.onComplete()

            }.start()
        })
        // Observable.create is cold, so this subscribe is what starts the polling thread. No items
        // or errors are emitted, so only onComplete does any work.
        observable.subscribe(object : Observer<Boolean> {
            override fun onComplete() {
                runOnUiThread {
                    // With no user stored, startup goes to LauncherActivity instead of loading
                    // the user.
                    if (MyApplication.instance?.user == null) {
                        // finish right after opening removes the splash screen from the back
                        // stack.
                        ActivityUtils.openActivity(
                            mContext,
                            LauncherActivity::class.java
                        )
                        finish()
                    } else {
                        // The observer is tied to this activity's lifecycle. isWaitingForUser lets
                        // only the first non-null user open MainActivity, even if the user is posted
                        // again.
                        MyApplication.instance?.getLiveUser()?.observe(this@WelComeActivity, androidx.lifecycle.Observer<UserModel?> { user ->
                            if(user!=null&&isWaitingForUser){
                                isWaitingForUser=false
                                val intent = Intent(mContext, MainActivity::class.java)
                                // NEW_TASK together with CLEAR_TASK clears the existing task, so
                                // back from MainActivity does not return here.
                                intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NO_ANIMATION
                                startActivity(intent)
                                finish()
                            }
                        })
                        // Called after the observer is registered, so a user posted as a result of
                        // this call reaches the observer above.
                        MyApplication.instance?.getUserInfoFromWeb()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: Boolean) {
            }

            override fun onError(e: Throwable) {
            }

        })
    }


    /**
     * The only call shown passes true. With false and permissions missing, it sets hasPermission
     * and loads anyway. When all permissions are already held it does nothing, so no load is
     * started from here.
     */
    fun initPermission(forceRequest: Boolean) {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        )
        if (!hasAllPermissions()) {
            if (forceRequest) {

                // requestPermissions returns at once and its answer arrives later in
                // onRequestPermissionsResult under the same request code 0x1234.
                ActivityCompat.requestPermissions(this, permissions, 0x1234)
                // This reflects earlier denials: if the user has turned down any of the five
                // permissions before, the explanation dialog is shown again. Otherwise the request
                // is issued a second time with the same code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.INTERNET
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_NETWORK_STATE
                    ) || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_WIFI_STATE
                    )
                ) {
                    runOnUiThread {
                        getPermissionDialog.show()
                    }


                } else {
                    ActivityCompat.requestPermissions(this, permissions, 0x1234)
                }
            } else {
                hasPermission = true
                load()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for this activity's own request code are handled. grantResults is ignored
        // and the permissions are checked again through hasAllPermissions, so a partial grant
        // brings the dialog back.
        if (requestCode == 0x1234) {
            if (hasAllPermissions()) {
                load()
            } else {
                getPermissionDialog.show()
            }
        }
    }

}
