/*
 * Shows a read-only list of a team member's signup details fetched from the server. getIntentData
 * stores the member id and optional certificate image URLs from the launching intent. initView
 * binds the RecyclerView to an adapter over listInfo and calls initData, which posts to the
 * team-member endpoint. A successful reply replaces model; onFinish then appends fifteen rows
 * built from model, refreshes the adapter and sets up the toolbar button that opens the
 * certificate images.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.SignupInfoAdapter
import com.belsara.klubrun.model.MemberDataModel
import com.belsara.klubrun.model.ModelModel
import com.belsara.klubrun.model.SignupInfoModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_show_info.*
import java.nio.charset.Charset

class ShowInfoActivity : BaseActivity() {
    init {
        enableTouchEffect = false
    }
    /**
     * Assigned in initView before initData runs, because onFinish calls notifyDataSetChanged on
     * it.
     */
    lateinit var signupInfoAdapter: SignupInfoAdapter
    /**
     * The adapter holds this same list instance. Rows are only ever appended and never cleared, so
     * running initData twice would show every field twice.
     */
    var listInfo: MutableList<SignupInfoModel> = mutableListOf()
    var id = ""
    /**
     * Replaced by getIntentData. Whether it is empty decides the toolbar mode in onFinish.
     */
    var cert_image: ArrayList<String> = arrayListOf()

    override fun initView() {

        recycler.setHasFixedSize(true)
        // Disabling nested scrolling lets an enclosing scroll container move the list as a whole.
        recycler.setNestedScrollingEnabled(false)
        recycler.layoutManager = LinearLayoutManager(mContext)
        signupInfoAdapter = SignupInfoAdapter(mContext, listInfo)
        recycler.adapter = signupInfoAdapter

        initData()
    }

    private fun initData() {
        Http.post {
            url = RiceHttpK.getUrl("team-member")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "user_id" - id
            }
            onSuccess { bytes ->
                val context = mContext
                // Widened to Any? so the Fragment check compiles. The resolved activity lets the
                // incomplete-profile branch use startActivityForResult.
                val anyContext: Any? = context
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if (anyContext is Fragment) {
                    activity = anyContext.activity as AppCompatActivity
                }
                // Decodes the body with the platform default charset.
                val json = String(bytes, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var data: ModelModel<MemberDataModel>? = null
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        // Only this branch assigns data. Every other code leaves it null, so model
                        // keeps its previous value.
                        data = StringNullAdapter.gson.fromJson<ModelModel<MemberDataModel>>(result.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // 未登录，回到启动页
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // Clears the task stack so the launcher becomes the only activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // Skips the launch when the launcher is already on top, so repeated
                        // failures do not stack copies.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        // 资料不完整，跳转完善资料
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // The result returns to that activity's onActivityResult with
                                // request code 4672.
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> ToastUtil.showShort(result.message)
                }
                // Replaces model only on success. A redirect or error leaves the defaults in
                // place.
                data?.let { model = it.model }
            }
            onFinish {
                // These rows are built from whatever model holds at this point, so after a failed
                // request they show default values. Order here is display order, and height and
                // weight carry cm and kg units.
                listInfo.add(SignupInfoModel("姓名", "name","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.name))
                listInfo.add(SignupInfoModel("性别", "gender","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.gender_name))
                listInfo.add(SignupInfoModel("手机号", "mobile","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.mobile))
                listInfo.add(SignupInfoModel("身份证号码", "id_number","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.id_number))
                listInfo.add(SignupInfoModel("血型", "blood_type","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.blood_type))
                listInfo.add(SignupInfoModel("身高", "height","cm",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.height))
                listInfo.add(SignupInfoModel("体重", "weight","kg",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.weight))
                listInfo.add(SignupInfoModel("上衣尺寸", "jacket_size","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.jacket_size))
                listInfo.add(SignupInfoModel("裤子尺寸", "trousers_size","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.trousers_size))
                listInfo.add(SignupInfoModel("鞋子尺寸", "shoes_size","",SignupInfoModel.MODE_TEXT_NO_ARROW,true,value=model.shoes_size))
                listInfo.add(SignupInfoModel("邮箱", "email","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.email))
                listInfo.add(SignupInfoModel("地区", "adcode","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.city_config_name))
                listInfo.add(SignupInfoModel("详细地址", "address","",SignupInfoModel.MODE_TEXT_NO_ARROW,true,value=model.address))
                listInfo.add(SignupInfoModel("紧急联系人", "urgent_name","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.urgent_name))
                listInfo.add(SignupInfoModel("紧急联系人电话", "urgent_mobile","",SignupInfoModel.MODE_TEXT_NO_ARROW,value=model.urgent_mobile))

                signupInfoAdapter.notifyDataSetChanged()

                if (cert_image.isNotEmpty()) {
                    // The click listener below is installed in both modes.
                    toolbar.setOkMode(0)
                } else {
                    //没有证件图片不显示右上角点击图标
                    toolbar.setOkMode(2)
                }
                toolbar.setOnOkClickListener {
                    // Opens the image viewer at the first image with the full URL list.
                    val intent = Intent(mContext, ShowImageActivity::class.java)
                    intent.putExtra("position", 0)
                    intent.putStringArrayListExtra("url", cert_image)
                    mContext.startActivity(intent)
                }
            }
            onFail {
                var errorMsg = it.message
                // Raw exception text, for example a message naming
                // java.net.SocketTimeoutException, is logged and replaced with a generic message
                // before the toast.
                if (it.message?.contains("java") == true) {
                    Logger.e(errorMsg ?: "")
                    errorMsg = "未知错误"
                }
                ToastUtil.showShort(errorMsg)
            }
        }
    }

    /**
     * Starts as an empty instance so onFinish can read it even when no successful reply arrived.
     */
    var model: MemberDataModel = MemberDataModel()
    override fun getLayoutId(): Int {
        return R.layout.activity_show_info
    }

    override fun getIntentData() {

        // A missing extras bundle or id key both yield an empty string.
        id = intent.extras?.getString("id", "") ?: ""

        try {
            // When the extra is absent, getStringArrayList returns null and the cast to a non-null
            // ArrayList throws. The catch then leaves cert_image as the empty list.
            cert_image = intent.extras?.getStringArrayList("cert_image") as ArrayList<String>

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * No cleanup is needed here.
     */
    override fun clear() {
    }
}
