/*
 * Runs the app's three-tab main screen: a ViewPager holding home, community and mine fragments,
 * with bottom tab views and changeTab keeping the focused icon in step with the page. At start-up
 * it may open an ad screen from cached JSON, closes the launcher screen, checks for upgrades and
 * starts a location service. Location fixes whose area code differs from the user's saved city go
 * to a server check, then a confirm dialog, then a city update that is written back to the shared
 * user object. Server replies pass through getResultData, which decodes data on success and
 * redirects on login or profile errors. On every resume and every page change, user info is
 * fetched again and the fragments that are resumed reload.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.fastjson.JSON
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocation
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.reflect.TypeToken
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.fragment.CommunityFragment
import com.belsara.klubrun.fragment.HomeFragment
import com.belsara.klubrun.fragment.MineFragment
import com.belsara.klubrun.model.ADModel
import com.belsara.klubrun.model.CityChangeModel
import com.belsara.klubrun.model.LocationResultModel
import com.belsara.klubrun.resultmodel.CityConfigModel
import com.belsara.klubrun.service.GetLocationService
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.tencent.bugly.beta.Beta
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_main.*
import java.nio.charset.Charset

class MainActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun clear() {

    }

    /**
     * Page to open first. With no extras it stays 0; a value other than 0, 1 or 2 leaves no tab
     * icon focused in changeTab.
     */
    var curIndex = 0
    override fun getIntentData() {
        curIndex = intent.extras?.getInt("index", 0) ?: 0
    }

    override fun initView() {

        // Ad settings cached in MMKV under "AD". When they are present and isShow() is true,
        // ADActivity opens above this screen with no transition animation.
        val adjson = MMKV.defaultMMKV().decodeString("AD")
        if (TextUtils.isNotEmpty(adjson)){
            val adModel = StringNullAdapter.gson.fromJson<ADModel>(adjson,object : TypeToken<ADModel>(){}.type!!)
            if (adModel.isShow()){
                ActivityUtils.openActivity(mContext, ADActivity::class.java)
                overridePendingTransition(0, 0)
            }
        }

        MyApplication.instance.killActivity(LauncherActivity::class.java.name)

        // The guard stops the fragments being added twice if initView runs again. The order of
        // adding sets the page indices, so they must match TAB_HOME = 0, TAB_COMMUNITY = 1 and
        // TAB_MINE = 2.
        if (listFragment.size<1) {
            listFragment.add(homeFragment)
            listFragment.add(communityFragment)
            listFragment.add(mineFragment)
        }

        // With only three pages, a limit of 3 keeps every page's fragment alive instead of
        // destroying pages that are off screen.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return listFragment[position]
            }

            override fun getCount(): Int {
                return listFragment.size
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                changeTab(position)
                viewPager.currentItem = position
                // Calling onPostResume directly reruns the activity's refresh, so every page switch
                // fetches user info again and reloads each fragment that is currently resumed,
                // before the selected fragment's own onResume runs.
                onPostResume()
                listFragment[position].onResume()
            }

        })
        // Only a first value; the later assignment of curIndex decides the page actually shown.
        viewPager.currentItem = 0



        // Setting currentItem to a different page fires onPageSelected, which also calls
        // changeTab. The direct call covers a tap on the tab already shown, where the pager fires
        // no callback.
        llHome.setOnClickListener {
            viewPager.currentItem = TAB_HOME
            changeTab(TAB_HOME)
        }
        llCommunity.setOnClickListener {
            viewPager.currentItem = TAB_COMMUNITY
            changeTab(TAB_COMMUNITY)
        }
        llMine.setOnClickListener {
            viewPager.currentItem = TAB_MINE
            changeTab(TAB_MINE)
        }

        // For example, an "index" extra of 2 opens the mine page with its icon focused.
        viewPager.currentItem = curIndex
        changeTab(curIndex)

        Beta.checkUpgrade(false, false)
        MyApplication.instance.getADFromWeb()


        // The observer is tied to this activity's lifecycle. Only successful fixes whose adCode
        // differs from the user's city config adcode reach checkCityChange. When the user has no
        // city config, any non-null adCode is compared against null and so counts as different.
        MyApplication.instance.liveLocation.observe(this, Observer {
            if (it != null && it.status == LocationResultModel.STATUS_定位成功){
                val aMapLocation = it.aMapLocation
                if (aMapLocation != null && aMapLocation.adCode != MyApplication.instance.user?.cityConfig?.adcode) {
                    checkCityChange(aMapLocation)
                }
            }
        })
        startService(Intent(mContext, GetLocationService::class.java))
    }

    // Parses a server response: code 0 yields the data, 20 sends the user to login, 999 to complete the profile.
    private inline fun <reified T : Any> getResultData(url: String?, byts: ByteArray): T? {
        // mContext is the owner. If it is an AppCompatActivity, the profile screen is opened with
        // startActivityForResult (request 4672); otherwise a Fragment owner's activity is used,
        // and if neither applies the context starts the screen directly.
        val context = mContext
        val owner: Any = context
        var activity: AppCompatActivity? = null
        if (owner is AppCompatActivity) {
            activity = owner
        } else if (owner is Fragment) {
            activity = owner.activity as AppCompatActivity
        }
        // Bytes are decoded with the platform default charset before PublicModel parses the code,
        // data and message.
        val json = String(byts, Charset.defaultCharset())
        val result = PublicModel.forjson(json)
        Logger.d(url)
        Logger.json(json)
        var model: T? = null
        when (result.code) {
            RiceHttpK.SUCCESS -> {
                model = StringNullAdapter.gson.fromJson<T>(result.data)
            }
            RiceHttpK.NO_TOKEN -> {
                ToastUtil.showShort("请先登录")
                MyApplication.instance.clear()
                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                // NEW_TASK with CLEAR_TASK clears the current task, so the launcher, opened with
                // "toMain" set, becomes the only screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val bundle = Bundle()
                bundle.putBoolean("toMain", true)
                intent.putExtras(bundle)
                // The launcher is started only when it is not already on top, so repeated no-token
                // replies do not stack login screens.
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.LauncherActivity")
                ) {
                    MyApplication.instance.startActivity(intent)
                }
            }
            RiceHttpK.NO_DATA -> {
                ToastUtil.showLong("请先完善资料")
                val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.SignupInfoActivity")
                ) {
                    if (activity != null) {
                        activity.startActivityForResult(intent, 4672)
                    } else {
                        context.startActivity(intent)
                    }
                }
            }
            else -> {
                // Any other code only shows the server's message, and the result stays null.
                ToastUtil.showShort(result.message)
            }
        }
        // Null means the reply had no usable data, and callers skip their work in that case.
        return model
    }

    /**
     * Sends the user's token and the located adcode to the server. An is_same of "0" means the
     * cities differ and brings up the dialog; confirming calls chooseCity with the located adcode,
     * while declining changes nothing.
     */
    private fun checkCityChange(aMapLocation: AMapLocation) {
        Http.post {
            url = RiceHttpK.getUrl("check-city-is-change")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "adcode" - aMapLocation.adCode//城市
            }
            onSuccess { byts ->
                val model = getResultData<CityChangeModel>(url, byts)
                if (model?.is_same == "0"){
                    OkCancelDialog(mContext).also {dialog->
                        dialog.setInfo("当前定位城市为" + aMapLocation.province + aMapLocation.city + aMapLocation.district + "，是否立即切换？")
                        dialog.setOkText("立即切换")
                        dialog.setCancleText("暂不切换")
                        dialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                            override fun onOkClick() {
                                chooseCity(aMapLocation.adCode)
                            }
                        })
                    }.show()
                }

            }
            onFail { error ->
                var err = error.message
                // Messages containing "java", such as exception class names, are logged and
                // replaced by a generic text before the toast.
                if ((error.message ?: "").contains("java")){
                    Logger.e(err ?: "")
                    err = "未知错误"
                }
                ToastUtil.showShort(err)
            }
        }
    }

    /**
     * Asks the server to switch the user's city. On a decoded reply it updates the shared user's
     * cityConfig and adcode, posts the user to liveUser so observers refresh, and saves the user
     * as fastjson text.
     */
    internal fun chooseCity(adcode: String) {
        Http.post {
            url = RiceHttpK.getUrl("update-city-config")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "adcode" - adcode
            }
            onSuccess { byts ->
                val model = getResultData<CityConfigModel>(url, byts)
                if (model != null) {
                    val user = MyApplication.instance.user
                    user?.cityConfig = model.city_config
                    user?.adcode = model.city_config.adcode
                    MyApplication.instance.liveUser.postValue(user)
                    MyApplication.instance.saveUserInfo(
                        JSON.toJSONString(
                            user
                        )
                    )
                }
            }
            onFail { error ->
                var err = error.message
                if ((error.message ?: "").contains("java")){
                    Logger.e(err ?: "")
                    err = "未知错误"
                }
                ToastUtil.showShort(err)
            }
        }


    }

    /**
     * Filled in initView; the three fragment instances are created along with the activity and are
     * the same objects the pager and onPostResume use.
     */
    var listFragment: MutableList<Fragment> = arrayListOf()
    var homeFragment = HomeFragment()
    var communityFragment = CommunityFragment()
    var mineFragment = MineFragment.newInstance()


    /**
     * Every icon is reset to unfocused first, so exactly one icon is focused when tab is 0, 1 or
     * 2, and none otherwise.
     */
    fun changeTab(tab: Int) {
        imgHome.setImageResource(R.drawable.icon_home_navigation)
        imgCommunity.setImageResource(R.drawable.icon_community_navigation)
        imgMine.setImageResource(R.drawable.icon_mine_navigation)
        when (tab) {
            TAB_HOME -> {
                imgHome.setImageResource(R.drawable.icon_home_navigation_focus)
            }
            TAB_COMMUNITY -> {
                imgCommunity.setImageResource(R.drawable.icon_community_navigation_focus)
            }
            TAB_MINE -> {
                imgMine.setImageResource(R.drawable.icon_mine_navigation_focus)
            }
        }
    }

    /**
     * Each value is both a page index in listFragment and the key that changeTab switches on.
     */
    companion object {
        const val TAB_HOME = 0
        const val TAB_COMMUNITY = 1
        const val TAB_MINE = 2
    }

    // After the fragments resume, so that a return to this screen refreshes them.
    override fun onPostResume() {
        super.onPostResume()
        // Fetched again on every resume and also on every page change, because onPageSelected
        // calls this method.
        MyApplication.instance.getUserInfoFromWeb()
        if (mineFragment.isResumed) {
            mineFragment.initMode()
        }
        if (homeFragment.isResumed) {
            homeFragment.initData()
        }
        if (communityFragment.isResumed) {
            // The page is reset to 1 before reloading, so the community list starts again from its
            // first page.
            communityFragment.page = 1
            communityFragment.initData()
        }
    }


}
