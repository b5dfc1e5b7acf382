/*
 * Shows the welcome screen: textEnter opens RegisterActivity and textLogin opens LoginActivity,
 * and neither finishes this screen. initView also starts a Bugly upgrade check.
 * setContentInvade(true) is called from the initializer, so it runs at construction, before any
 * lifecycle callback.
 */
package com.belsara.klubrun.activity

import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.tool.ActivityUtils
import com.tencent.bugly.beta.Beta

import kotlinx.android.synthetic.main.activity_launcher.*

/**
 * 欢迎页面
 */
class LauncherActivity: BaseActivity() {

    init {
        setContentInvade(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_launcher
    }

    override fun getIntentData() {

    }

    override fun clear() {

    }

    override fun initView() {
        textEnter.setOnClickListener{
            ActivityUtils.openActivity(mContext,RegisterActivity::class.java)
        }

        textLogin.setOnClickListener{
            ActivityUtils.openActivity(mContext,LoginActivity::class.java)
        }

        //检查APP版本更新
        Beta.checkAppUpgrade(false, false)
    }
}
