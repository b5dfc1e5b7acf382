/*
 * Shows a drill-down list of city configs fetched from the server, where picking an entry requests
 * that entry's children by adcode. A level with no children is submitted as the user's city
 * through update-city-config, and the activity then finishes. Earlier levels sit on the backCitys
 * stack so that Back can restore them. While the search box holds non-blank text, a search
 * fragment bound to the same level replaces the index list. MyApplication.liveLocation drives the
 * location label, and tapping the label either restarts the location service or submits the
 * located adcode directly.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.fastjson.JSON
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.RLoadingDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.CityAdapter
import com.belsara.klubrun.fragment.CitySearchFragment
import com.belsara.klubrun.model.CityModel
import com.belsara.klubrun.model.LocationResultModel
import com.belsara.klubrun.resultmodel.CityConfigListModel
import com.belsara.klubrun.resultmodel.CityConfigModel
import com.belsara.klubrun.service.GetLocationService
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil

import java.nio.charset.Charset

import kotlinx.android.synthetic.main.activity_city_list.*

import me.yokeyword.indexablerv.IndexableAdapter

class CityListActivity : BaseActivity() {
    /**
     * The level currently on screen; it is handed to the adapter through setDatas, and item clicks
     * index into it by originalPosition.
     */
    var listCitys = mutableListOf<CityModel>()
    /**
     * Stack of earlier levels. initData pushes a snapshot before replacing listCitys, and
     * onBackPressed pops it. After drilling from a province list into its city list, the stack
     * holds one snapshot, the province list.
     */
    var backCitys = mutableListOf<MutableList<CityModel>>()

    lateinit var cityAdapter: CityAdapter
    lateinit var mSearchFragment: CitySearchFragment
    lateinit var loadingDialog: RLoadingDialog
    /**
     * Adcode from the last successful location fix. It stays empty until the observer sees status
     * 1, and the location label's click handler submits it.
     */
    var adcode = ""

    override fun getIntentData() {

    }

    override fun initView() {
        loadingDialog = RLoadingDialog(mContext, true)
        indexAbleLayout.layoutManager = LinearLayoutManager(mContext)
        cityAdapter = CityAdapter(mContext)
        cityAdapter.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<CityModel> {
            override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: CityModel?) {
                // The click is resolved through originalPosition, which indexes the list given to
                // setDatas, so the chosen entry is taken from listCitys.
                onChooseCity(listCitys[originalPosition])
            }
        })
        indexAbleLayout.setOverlayStyle_Center()
        indexAbleLayout.adapter = cityAdapter

        mSearchFragment = supportFragmentManager.findFragmentById(R.id.search_fragment) as CitySearchFragment
        // The search fragment starts hidden so the index list is what shows first.
        supportFragmentManager.beginTransaction().hide(mSearchFragment).commit()

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // A query of only spaces trims to length 0 and takes the else branch, which hides
                // the search results and shows the list again. Any non-blank text is pushed to the
                // fragment on every change.
                if (p0!!.toString().trim().length > 0) {
                    mSearchFragment.bindQueryText(p0.toString())
                    // The isHidden check stops a new show transaction from being committed on
                    // every keystroke once results are already visible.
                    if (mSearchFragment.isHidden) {
                        supportFragmentManager.beginTransaction().show(mSearchFragment).commit()
                        indexAbleLayout.visibility = View.INVISIBLE
                    }
                } else {
                    supportFragmentManager.beginTransaction().hide(mSearchFragment).commit()
                    indexAbleLayout.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        textNowLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Status -1 retries by restarting the location service, status 1 submits the
                // stored adcode, and any other status, including 0, does nothing on tap.
                when (MyApplication.instance.liveLocation.value?.status) {
                    -1 -> {
                        startService(Intent(mContext, GetLocationService::class.java))
                    }
                    1 -> {
                        chooseCity(adcode)
                    }
                }
            }

        })

        // Requests the first level with a fresh CityModel before any location is known. With
        // listCitys still empty, nothing is pushed onto backCitys.
        initData(CityModel())
        // The observer is tied to this activity's lifecycle. It updates the label for statuses -1,
        // 0 and 1 and, on a fix, stores adCode for the label's click handler.
        MyApplication.instance.liveLocation.observe(this, Observer<LocationResultModel> {
            if (it != null) {
                when (it.status) {
                    -1 -> {
                        textNowLocation.text = "定位失败"
                    }
                    1 -> {
                        //定位成功
                        var aMapLocation = it.aMapLocation
                        if (aMapLocation != null) {

                            textNowLocation.text = aMapLocation.province + aMapLocation.city + aMapLocation.district
                            adcode = aMapLocation.adCode

                        }
                    }
                    0 -> {
                        //开始定位
                        textNowLocation.text = "定位中"
                    }
                }
            }
        })
        startService(Intent(mContext, GetLocationService::class.java))
    }

    override fun onBackPressed() {
        // With no stored levels, Back falls through to the default behaviour and leaves the
        // activity. The first level is never pushed, so Back from it exits.
        if (!backCitys.isEmpty()) {
            listCitys.clear()
            listCitys.addAll(backCitys.last())
            cityAdapter.notifyDataSetChanged()
            cityAdapter.setDatas(listCitys)
            // The search fragment is rebound to the restored level, and its listener is set again
            // so that search picks keep drilling down.
            mSearchFragment.bindDatas(backCitys.last())
            mSearchFragment.setOnItemClickListener(object : CitySearchFragment.OnItemClickListener {
                override fun onItemClick(model: CityModel) {
                    onChooseCity(model)
                }

            })
            cityAdapter.notifyDataSetChanged()
            // The snapshot is removed only after it has been copied and bound; popping first would
            // restore the level below it instead.
            backCitys.removeAt(backCitys.lastIndex)
        } else {
            super.onBackPressed()
        }
    }

    private fun onChooseCity(city: CityModel) {
        initData(city)
    }

    /**
     * Submits the chosen adcode with the user's access token. The user!! dereference throws if no
     * user is cached.
     */
    private fun chooseCity(adcode: String) {
        Http.post {
            url = RiceHttpK.getUrl("update-city-config")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "adcode" - adcode
            }

            // The body is decoded with the platform default charset and parsed into the
            // PublicModel envelope. Only the SUCCESS code produces a CityConfigModel; every other
            // code leaves result null.
            onSuccess { byts ->
                val context: Context = mContext
                val target: Any = context
                var activity: AppCompatActivity? = null
                // An activity is resolved so the profile screen can be started for a result. When
                // mContext is neither an activity nor a fragment, the plain startActivity branch
                // is used.
                if (target is AppCompatActivity) {
                    activity = target
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                val json = String(byts, Charset.defaultCharset())
                var result: CityConfigModel? = null
                var data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                // 0: success, 20: not logged in, 999: profile incomplete
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        result = StringNullAdapter.gson.fromJson<CityConfigModel>(data.data)
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        var intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        var top = ActivityUtils.getTopActivity(MyApplication.instance)
                        // Checking the top activity's name keeps a second profile screen from
                        // being stacked on one already showing.
                        if (!top.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        // Cached app state is cleared before the launcher opens. The launcher
                        // starts in a fresh task that replaces the current one and carries
                        // toMain=true.
                        MyApplication.instance.clear()
                        var intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)


                        var top = ActivityUtils.getTopActivity(MyApplication.instance)
                        if (!top.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
                // On success the cached user's city config and adcode are replaced, posted to
                // liveUser, and persisted as fastjson JSON, and the screen closes. With no cached
                // user, the field writes are skipped.
                result?.let { model ->
                    var user = MyApplication.instance.user

                    user?.cityConfig = model.city_config
                    user?.adcode = model.city_config.adcode
                    MyApplication.instance.liveUser.postValue(user)
                    MyApplication.instance.saveUserInfo(JSON.toJSONString(user))
                    finish()
                }
            }
            onFail {
                // Failure messages containing "java", such as exception class names, are logged
                // and replaced with a generic toast. Other messages are shown as they are.
                ToastUtil.showShort(if (it.message?.contains("java") ?: false) {
                    Logger.e(it.message ?: "")
                    "未知错误"
                } else {
                    it.message
                })
            }
        }
    }

    /**
     * Fetches the children of city.adcode. A non-empty list becomes the new level, and an empty
     * list marks city as a leaf that is submitted through chooseCity. Picking a district that
     * returns zero entries therefore posts update-city-config with that district's adcode.
     */
    private fun initData(city: CityModel) {
        Http.post {
            url = RiceHttpK.getUrl("old-city-config-list")
            params {
                "adcode" - city.adcode
            }
            onSuccess { byts ->
                val context: Context = mContext
                val target: Any = context
                var activity: AppCompatActivity? = null
                if (target is AppCompatActivity) {
                    activity = target
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                val json = String(byts, Charset.defaultCharset())
                var result: CityConfigListModel? = null
                var data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                // 0: success, 20: not logged in, 999: profile incomplete
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        // Only a SUCCESS envelope is decoded into CityConfigListModel. The other
                        // codes show a toast or navigate away and leave the list untouched.
                        result = StringNullAdapter.gson.fromJson<CityConfigListModel>(data.data)
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        var intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        var top = ActivityUtils.getTopActivity(MyApplication.instance)
                        if (!top.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        var intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)


                        var top = ActivityUtils.getTopActivity(MyApplication.instance)
                        if (!top.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
                result?.let {
                    if (it.cityConfigList.size > 0) {
                        // The first load finds listCitys empty and pushes nothing, which is why
                        // the first level has no Back step.
                        if (!listCitys.isEmpty()) {
                            // A copy is pushed because listCitys is cleared on the next line and
                            // reused for the new level.
                            backCitys.add(ArrayList<CityModel>(listCitys))
                        }
                        listCitys.clear()
                        listCitys.addAll(it.cityConfigList)
                        cityAdapter.notifyDataSetChanged()
                        // The adapter receives the same listCitys instance that click positions
                        // index into.
                        cityAdapter.setDatas(listCitys)
                        // The search fragment is bound to the new level and given a listener that
                        // routes its picks back through onChooseCity, the same path as list taps.
                        mSearchFragment.bindDatas(it.cityConfigList)
                        mSearchFragment.setOnItemClickListener(object : CitySearchFragment.OnItemClickListener {
                            override fun onItemClick(model: CityModel) {
                                onChooseCity(model)
                            }

                        })
                    } else {
                        // Zero children means city is the final choice, so it goes straight to
                        // submission without touching listCitys or backCitys.
                        chooseCity(city.adcode)
                    }
                }
            }
            onFail {
                ToastUtil.showShort(if (it.message?.contains("java") ?: false) {
                    Logger.e(it.message ?: "")
                    "未知错误"
                } else {
                    it.message
                })
            }
        }
    }

    override fun clear() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_city_list
    }
}
