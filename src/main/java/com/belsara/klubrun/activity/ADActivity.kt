/*
 * Shows a full-screen ad from a JSON entry stored in MMKV under "AD" and parsed into ADModel.
 * initView loads the image, sets up the skip label and the image tap, and starts a TimeCount
 * countdown. The countdown finishing, a tap on skip, or a missing or hidden ad closes the screen.
 * clear cancels the timer.
 */
package com.belsara.klubrun.activity

import android.os.Bundle
import android.os.CountDownTimer
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.activity.WebViewActivity
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ADModel
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_ad.*

/**
 * 广告界面
 */
class ADActivity : BaseActivity() {
    // Stays null until an ad is shown, and initView checks that null to decide whether to close at
    // once.
    private var timeCount: TimeCount? = null
    override fun getIntentData() {}
    override fun getLayoutId(): Int {
        return R.layout.activity_ad
    }

    override fun clear() {
        timeCount?.cancel()
    }
    override fun initView() {
        // Nothing is shown and no timer starts unless a stored "AD" entry exists and its isShow is
        // true; without one the screen closes at once.
        val adString = MMKV.defaultMMKV().decodeString("AD")
        if (TextUtils.isNotEmpty(adString)) {
            val ad = StringNullAdapter.gson.fromJson<ADModel>(adString)
            if (ad.isShow()) {
                GlideLoadUtils.getInstance().glideLoad(mContext, ad.start_image, imgAD)
                textSkip.text = "跳过 " + ad.start_second + "s"
                // Seconds become milliseconds with one tick per second, so a start_second of 5
                // gives 5000 ms and about five label updates.
                timeCount = TimeCount(ad.start_second * 1000L, 1000)
                timeCount?.start()
                textSkip.setOnClickListener {
                    timeCount?.cancel()
                    finish()
                    // Zero enter and exit animations make the screen vanish without a transition.
                    overridePendingTransition(0, 0)
                }
                imgAD.setOnClickListener {
                    //并跳转到H5页
                    val bundle = Bundle()
                    bundle.putString("url", ad.start_url)
                    ActivityUtils.openActivity(mContext, WebViewActivity::class.java, bundle)
                }
            }
        }
        if (timeCount == null) finish()
    }

    // The body is left empty, so back does nothing and the ad ends only by skip or timeout.
    override fun onBackPressed() {
        //屏蔽返回
    }

    internal inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 4999 ms left shows as 4s.
            textSkip.text = "跳过 " + millisUntilFinished / 1000 + "s"
        }

        override fun onFinish() {
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
