/*
 * Shows a form as a RecyclerView of SignupInfoModel rows, either to fill in member details or to
 * apply as a team leader, and posts the answers back to the server. The "mode" extra, read in
 * getIntentData, decides the toolbar title, the button text, the rows and the submit URL. initData
 * reads that mode, so it must be set before initView runs. Choice rows open a TextSelectManager
 * dialog that writes the picked text into the row. The region row opens CityListActivity, and
 * onResume then copies the user's city name into that row. On submit, every row's value is sent
 * under its key; a successful reply sets RESULT_OK and closes the screen.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.SignupInfoAdapter
import com.belsara.klubrun.dialog.TextOptionDialog
import com.belsara.klubrun.model.MemberDataModel
import com.belsara.klubrun.model.ModelModel
import com.belsara.klubrun.model.SignupInfoModel
import com.belsara.klubrun.utils.TextSelectManager
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.EditUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar
import java.nio.charset.Charset

class SignupInfoActivity : BaseActivity() {

    /**
     * Values for the "mode" intent extra; any other value makes initData add no rows and leaves
     * submit without a URL branch.
     */
    companion object {
        const val MODE_SIGNUP_INFO = 0 //填写资料
        const val MODE_REQUEST_LEADER = 1 //申请成为队长
    }

    lateinit var signupInfoAdapter: SignupInfoAdapter

    /**
     * The adapter is given this same list instance, so rows added or edited here appear once the
     * matching notify call is made.
     */
    var listInfo = mutableListOf<SignupInfoModel>()
    var mode = MODE_SIGNUP_INFO
    /**
     * Starts as an empty MemberDataModel and is replaced only when the member request returns
     * SUCCESS; otherwise the signup rows are built from these defaults.
     */
    var model = MemberDataModel()

    override fun initView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)
        signupInfoAdapter = SignupInfoAdapter(mContext, listInfo)
        // Handles a tap on any row, including text-entry rows; only the keys matched below open
        // something.
        signupInfoAdapter.onRootClickListener = (object : SignupInfoAdapter.OnRootClickListener {
            override fun onRootClick(position: Int) {
                val row = listInfo[position]
                // The shared TextSelectManager gets its title and OK listener before a mode is
                // chosen. The listener holds this row and position, so picking "A" in the blood
                // type dialog sets that row's value to "A" and redraws only that item.
                TextSelectManager.getInstance(mContext).setTitle("请选择" + row.name)
                    .setOnCheckListener(object : TextOptionDialog.OnOkClickListener {
                        override fun onOkClick(str: String) {
                            row.value = str
                            signupInfoAdapter.notifyItemChanged(position)
                        }
                    })

                // Keys not listed here, such as name or mobile, do nothing beyond setting up the
                // unused dialog listener.
                when (row.key) {
                    "jacket_size" -> { //上衣尺寸
                        TextSelectManager.getInstance(mContext).setMode(
                            TextSelectManager.Companion.Mode.上衣尺寸
                        ).show()
                    }
                    "trousers_size" -> { //裤子尺寸
                        TextSelectManager.getInstance(mContext).setMode(
                            TextSelectManager.Companion.Mode.裤子尺寸
                        ).show()
                    }
                    "adcode" -> { //地区
                        // No result is read back from CityListActivity; the chosen city reaches
                        // the row through onResume → adaptCityName, which reads the user's
                        // cityConfig.
                        ActivityUtils.openActivity(mContext, CityListActivity::class.java)
                    }
                    "shoes_size" -> { //鞋子尺寸
                        TextSelectManager.getInstance(mContext).setMode(
                            TextSelectManager.Companion.Mode.鞋子尺寸
                        ).show()
                    }
                    "gender" -> { //性别
                        TextSelectManager.getInstance(mContext).setMode(
                            TextSelectManager.Companion.Mode.性别
                        ).show()
                    }
                    "blood_type" -> { //血型
                        TextSelectManager.getInstance(mContext).setMode(
                            TextSelectManager.Companion.Mode.血型
                        ).show()
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycler).adapter = signupInfoAdapter

        // Called after the adapter is attached. In signup mode the rows only arrive later, from
        // the request's onFinish, which then calls notifyDataSetChanged.
        initData()

        findViewById<TextView>(R.id.textNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Checks rows in list order and stops at the first one whose value
                // TextUtils.isEmpty reports as empty. The return inside the inline forEach leaves
                // onClick, so submit is not reached.
                listInfo.forEach {
                    if (TextUtils.isEmpty(it.value)) {
                        // Choice rows (MODE_TEXT) ask the user to select, and every other row asks
                        // the user to fill in. An empty gender row shows "请选择性别", and an empty
                        // name row shows "请填写姓名".
                        ToastUtil.showShort("${if (it.mode == SignupInfoModel.MODE_TEXT) "请选择" else "请填写"}${it.name}")
                        return
                    }
                }

                submit()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including coming back from CityListActivity, so the
        // region row shows the newly chosen city.
        adaptCityName()
    }

    /** 设置市名称 */
    fun adaptCityName() {
        // 数据填充
        listInfo.forEach {
            // Each row keyed "adcode" gets the city name from the current user's cityConfig, not
            // the stored code. This reads user with !!, so a logged-in user object is needed.
            // Before the signup rows exist the list is empty and nothing changes.
            when (it.key) {
                "adcode" -> { //市
                    it.value = MyApplication.instance.user!!.cityConfig.name
                    signupInfoAdapter.notifyItemChanged(listInfo.indexOf(it))
                }
            }
        }
    }

    private fun initData() {
        when (mode) {
            MODE_SIGNUP_INFO -> { //报名信息
                findViewById<RiceToolbar>(R.id.toolbar).title = "填写资料"

                // The signup rows are filled in asynchronously by the request's onFinish, not
                // here.
                getDataFromWeb()

                // 按钮文字
                val textNext = findViewById<TextView>(R.id.textNext)
                textNext.text = "下一步"
            }
            MODE_REQUEST_LEADER -> { //申请为队长
                findViewById<RiceToolbar>(R.id.toolbar).title = "申请成为队长"

                // Leader rows all start with empty values. Each key doubles as the request
                // parameter name in submit.
                listInfo.add(SignupInfoModel("姓名", "name", "", SignupInfoModel.MODE_EDIT))
                listInfo.add(SignupInfoModel("性别", "gender", "", SignupInfoModel.MODE_TEXT))
                listInfo.add(SignupInfoModel("手机号", "mobile", "", SignupInfoModel.MODE_EDIT, true, InputType.TYPE_CLASS_NUMBER, 11))
                listInfo.add(SignupInfoModel("年龄", "age", "", SignupInfoModel.MODE_EDIT, false, InputType.TYPE_CLASS_NUMBER, 2))
                listInfo.add(SignupInfoModel("微信", "wx_name", "", SignupInfoModel.MODE_EDIT))
                listInfo.add(SignupInfoModel("地区", "adcode", "", SignupInfoModel.MODE_TEXT))
                listInfo.add(SignupInfoModel("详细地址", "address", "", SignupInfoModel.MODE_EDIT))
                listInfo.add(SignupInfoModel("战队名称", "captain_name", "", SignupInfoModel.MODE_EDIT, true))
                listInfo.add(
                    SignupInfoModel(
                        "跑团经历", "run_group", "请说说你的跑团经历", SignupInfoModel.MODE_BIG_EDIT
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "组织活动经历", "organization_activity", "请说说你的组织活动经历", SignupInfoModel.MODE_BIG_EDIT
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "城市跑团发展情况简介",
                        "run_group_intro",
                        "请说说城市跑团发展情况简介（跑团及人数分布，跑团发展瓶颈）",
                        SignupInfoModel.MODE_BIG_EDIT
                    )
                )
                listInfo.add(SignupInfoModel("为什么申请大K战队队长", "reason", "请说说对收费制战队的理解和看法，为什么申请大K战队队长", SignupInfoModel.MODE_BIG_EDIT))

                // 按钮文字
                val textNext = findViewById<TextView>(R.id.textNext)
                textNext.text = "立即申请"
            }
        }
    }

    /**
     * Fetches the member's saved details so the signup form can be pre-filled; it is always
     * followed by building the rows in onFinish.
     */
    private fun getDataFromWeb() {
        Http.post {
            url = RiceHttpK.getUrl("team-member")

            params {
                minus(
                    "access_token",
                    MyApplication.instance.user!!.access_token
                )
            }

            onSuccess {
                val context = mContext
                // 当前页面（或所在 Fragment 的宿主）用于跳转时接收结果
                var activity: AppCompatActivity? = null
                // mContext is widened to Any so both type checks compile. The result is used only
                // to launch the NO_DATA screen with startActivityForResult.
                val target: Any = context
                if (target is AppCompatActivity) {
                    activity = target
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                // The response bytes are decoded with the platform default charset before
                // PublicModel parses the envelope and the body is logged.
                val json = String(it, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)

                var data: ModelModel<MemberDataModel>? = null
                when (result.code) {
                    // Only this branch sets data; every other result code leaves model at its
                    // current value.
                    RiceHttpK.SUCCESS -> {
                        data = StringNullAdapter.gson.fromJson<ModelModel<MemberDataModel>>(result.data)
                    }
                    RiceHttpK.NO_TOKEN -> { //未登录
                        ToastUtil.showShort("请先登录")
                        // Clears the app's stored session, then starts LauncherActivity in a fresh
                        // task that replaces the back stack, with toMain=true. This is skipped
                        // when the launcher is already the top activity, so it is not started
                        // twice.
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")
                        ) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> { //资料未完善
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        // Opens another SignupInfoActivity only when the top activity is not
                        // already one. While this screen is in front that check fails, so only the
                        // toast appears. When it does open, request code 4672 is used if a host
                        // activity was found.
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
                    else -> ToastUtil.showShort(result.message)
                }

                data?.let {
                    model = it.model
                }
            }

            onFinish {
                // Rows are added after the response is handled, taking values from model. Every
                // call appends, so this list must be built only once per screen. The third
                // argument is placeholder text, which the empty-value check ignores.
                listInfo.add(SignupInfoModel("姓名", "name", "", SignupInfoModel.MODE_EDIT, value = model.name))
                listInfo.add(
                    SignupInfoModel(
                        "性别", "gender", "", SignupInfoModel.MODE_TEXT, value = model.gender_name
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "手机号",
                        "mobile",
                        "",
                        SignupInfoModel.MODE_EDIT,
                        true,
                        InputType.TYPE_CLASS_NUMBER,
                        11,
                        value = model.mobile
                    )
                )
                // Passes the key listener and the saved value by position, in the order of the
                // SignupInfoModel constructor parameters.
                listInfo.add(
                    SignupInfoModel(
                        "身份证号码",
                        "id_number",
                        "",
                        SignupInfoModel.MODE_EDIT,
                        false,
                        InputType.TYPE_CLASS_TEXT,
                        18,
                        EditUtils.idCardKeyListener,
                        model.id_number
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "血型", "blood_type", "", SignupInfoModel.MODE_TEXT, value = model.blood_type
                    )
                )
                // Height and weight rows use MODE_EDIT_UNIT with "cm" and "kg" in the third
                // argument position.
                listInfo.add(
                    SignupInfoModel(
                        "身高",
                        "height",
                        "cm",
                        SignupInfoModel.MODE_EDIT_UNIT,
                        false,
                        InputType.TYPE_CLASS_NUMBER,
                        value = model.height
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "体重",
                        "weight",
                        "kg",
                        SignupInfoModel.MODE_EDIT_UNIT,
                        true,
                        InputType.TYPE_CLASS_NUMBER,
                        value = model.weight
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "上衣尺寸",
                        "jacket_size",
                        "",
                        SignupInfoModel.MODE_TEXT,
                        value = model.jacket_size
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "裤子尺寸",
                        "trousers_size",
                        "",
                        SignupInfoModel.MODE_TEXT,
                        value = model.trousers_size
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "鞋子尺寸",
                        "shoes_size",
                        "",
                        SignupInfoModel.MODE_TEXT,
                        true,
                        value = model.shoes_size
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "邮箱",
                        "email",
                        "",
                        SignupInfoModel.MODE_EDIT,
                        false,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        value = model.email
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "地区", "adcode", "", SignupInfoModel.MODE_TEXT, value = model.adcode
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "详细地址", "address", "", SignupInfoModel.MODE_EDIT, true, value = model.address
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "紧急联系人", "urgent_name", "", SignupInfoModel.MODE_EDIT, value = model.urgent_name
                    )
                )
                listInfo.add(
                    SignupInfoModel(
                        "紧急联系人电话",
                        "urgent_mobile",
                        "",
                        SignupInfoModel.MODE_EDIT,
                        true,
                        InputType.TYPE_CLASS_NUMBER,
                        11,
                        value = model.urgent_mobile
                    )
                )

                // 列表数据刷新
                signupInfoAdapter.notifyDataSetChanged()

                // Replaces the adcode row's value (model.adcode) with the user's city name, so the
                // region row shows a readable name.
                adaptCityName()
            }

            onFail {
                // Messages containing "java", such as exception class names, are logged and
                // replaced by a generic "未知错误" toast; other messages are shown as they are.
                var message = it.message
                if ((message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    /**
     * Posts the form to the endpoint that matches mode. Called only after every row has passed the
     * empty check in the button handler.
     */
    private fun submit() {
        Http.post {
            when (mode) {
                MODE_SIGNUP_INFO -> { //报名信息
                    url = RiceHttpK.getUrl("submit-team-member")
                }
                MODE_REQUEST_LEADER -> { //申请为队长
                    url = RiceHttpK.getUrl("submit-captain")
                }
            }

            params {
                // The access token comes first; each minus call adds one key/value pair to the
                // request parameters.
                minus(
                    "access_token",
                    MyApplication.instance.user!!.access_token
                )

                listInfo.forEach {
                    // The region row sends the user's stored adcode, not the city name on screen.
                    // Gender "男" sends 1 and "女" sends 2, and any other gender text sends no
                    // gender parameter. Every other row sends its value as typed, for example
                    // mobile=13800000000.
                    when (it.key) {
                        "adcode" -> minus(
                            it.key,
                            MyApplication.instance.user!!.adcode
                        )
                        "gender" -> {
                            when (it.value) {
                                "男" -> minus(it.key, "1")
                                "女" -> minus(it.key, "2")
                            }
                        }
                        else -> minus(it.key, it.value)
                    }
                }
            }

            onSuccess {
                // ONLY_ERROR lets getResult show a toast only for failures. The block below runs
                // only when it returns true.
                if (RiceHttpK.getResult(
                        mContext = mContext,
                        bytes = it,
                        url = url,
                        showToast = RiceHttpK.Companion.ShowToast.ONLY_ERROR
                    )
                ) {
                    // 刷新用户信息
                    MyApplication.instance.getUserInfoFromWeb()

                    // A caller that started this screen for a result receives RESULT_OK before the
                    // screen closes.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            onFail {
                // Same message handling as the fetch failure: messages containing "java" are
                // logged and replaced by a generic text.
                var message = it.message
                if ((message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    override fun getIntentData() {
        // Missing extras or a missing "mode" key both fall back to the signup form.
        mode = intent.extras?.getInt("mode", MODE_SIGNUP_INFO) ?: MODE_SIGNUP_INFO
    }

    override fun clear() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_signup_info
    }
}
