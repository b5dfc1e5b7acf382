/*
 * Lets the user fill in and submit an activity form, starting from an ActiveModel passed in the
 * intent or from a blank one. The model is held in liveModel; its observer paints every field from
 * it. Later edits, such as uploaded image URLs, price groups, certificates, address and track
 * file, are written straight into the model and into the matching views, because changing a
 * property of the held value does not notify observers. Sub-screens return through
 * onActivityResult by request code. isFull checks the form in a fixed order, and submit then posts
 * the view texts together with the URLs kept in the model.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.alibaba.fastjson.JSON
import com.dubhe.imageselector.ImageSelector
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.CostModel
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.KeyBoardUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.tool.UriUtils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Screen for creating or editing an activity. Every use of liveModel.value!! relies on
 * getIntentData always leaving a non-null model.
 */
class PushActiveActivity: BaseActivity() {

    /**
     * Image slots that an upload can fill. The value is carried through the upload bundle so the
     * callback knows which view and model property to update.
     */
    companion object {
        const val TARGET_TOP = 0
        const val TARGET_DETAIL = 1
        const val TARGET_SPONSOR = 2
        const val TARGET_CERTIFICATE = 3
    }

    /**
     * Slot chosen by the last image tap. It stays -1 until one of the image views is clicked, and
     * a -1 upload matches no branch in the callback.
     */
    var target = -1
    /**
     * Holds the form state. Only a whole-value assignment (in getIntentData) triggers the
     * observer. Mutating a property of the value does not, so each handler also updates its own
     * views.
     */
    val liveModel = MutableLiveData<ActiveModel<CostModel>>()

    /**
     * Wires the image slots, the sub-screen launchers, the four date pickers, the track chooser
     * and the submit button. The observer is registered first so that the model's current value is
     * painted once the activity is started.
     */
    override fun initView() {
        initLiveData()

        // Clipping is turned off, so a picked image goes straight to the finish listener.
        val imageSelector = ImageSelector.getInstance(this@PushActiveActivity).setEnableClip(false)
        imageSelector.setOnProcessFinishListener(object :ImageSelector.OnProcessFinishListener{
            override fun onProcessFinish(path: String) {
                // The target is copied into the request bundle at tap time. If the user taps
                // another slot before the upload returns, the callback still updates the slot that
                // was tapped first.
                val bundle = Bundle().apply {
                    putInt("target", target)
                }
                // After the image processing finishes, the file at path is uploaded. The returned
                // bundle b is expected to carry back url and target.
                RequestUtils.getInstance(mContext).uploadFile(path, bundle, object : RequestUtils.OnRequestSuccessListener {
                    override fun onRequestSuccess(b: Bundle) {
                        // If the result has no url, an empty string is stored and loaded instead
                        // of null.
                        val url = b.getString("url", "") ?: ""
                        var imgTarget:ImageView? =null
                        // Picks the view and the model property for the slot. TARGET_TOP also
                        // hides the placeholder overlay, which the observer would do anyway when
                        // image is non-empty. A target that matches no branch leaves imgTarget
                        // null, so nothing is stored or loaded.
                        when(b.getInt("target", -1)){
                            TARGET_TOP -> {
                                imgTarget = findViewById(R.id.imgTop)
                                liveModel.value!!.image = url
                                findViewById<LinearLayout>(R.id.llImgTop).visibility = View.INVISIBLE
                            }
                            TARGET_DETAIL -> {
                                imgTarget = findViewById(R.id.imgDetail)
                                liveModel.value!!.detail_image = url
                            }
                            TARGET_SPONSOR -> {
                                imgTarget = findViewById(R.id.imgSponsor)
                                liveModel.value!!.sponsor_intro_image = url
                            }
                        }
                        // Loads the raw uploaded url. The observer, by contrast, passes stored
                        // values through TextUtils.getImgUrl with the base url.
                        imgTarget?.let { it1 -> GlideLoadUtils.getInstance().glideLoad(mContext,url,it1) }
                    }
                })
            }
        })

        // Each of the three image taps first records its slot in target and then opens the
        // selector menu. The result arrives through onActivityResult and then the finish listener.
        findViewById<FrameLayout>(R.id.frameTopImage).setOnClickListener {
            target = TARGET_TOP
            ImageSelector.getInstance(this@PushActiveActivity).showImageSelectMenu()
        }

        findViewById<ImageView>(R.id.imgDetail).setOnClickListener {
            target = TARGET_DETAIL
            ImageSelector.getInstance(this@PushActiveActivity).showImageSelectMenu()
        }

        findViewById<ImageView>(R.id.imgSponsor).setOnClickListener {
            target = TARGET_SPONSOR
            ImageSelector.getInstance(this@PushActiveActivity).showImageSelectMenu()
        }

        findViewById<LinearLayout>(R.id.llPrice).setOnClickListener {
            // The current price groups are passed as fastjson JSON so the cost screen can edit
            // them. The edited list comes back under request code 4661.
            val bundle = Bundle().apply {
                putString("price_info", JSON.toJSONString(liveModel.value!!.price_info))
            }
            // Request code 4661 must match the branch in onActivityResult that parses the returned
            // json.
            ActivityUtils.openActivity(mContext,SignUpCostActivity::class.java,bundle, 4661)
        }

        findViewById<LinearLayout>(R.id.llVert).setOnClickListener {
            val bundle = Bundle().apply {
                // The certificate string is sent as it stands. It returns under code 4675 as the
                // extra str.
                putString("vert_info", liveModel.value!!.cert_str)
            }
            ActivityUtils.openActivity(mContext, SetVertActivity::class.java, bundle, 4675)
        }

        findViewById<TextView>(R.id.textSubmit).setOnClickListener {
            // Nothing is sent unless every check in isFull passes; the first failing check shows
            // its own toast.
            if(isFull())
                submit()
        }

        findViewById<TextView>(R.id.textLocation).setOnClickListener {
            // The location screen returns poiName under code 4674.
            ActivityUtils.openActivity(mContext, SetMerchantLocationActivity::class.java, 4674)
        }

        // The four time pickers below differ only in the TextView they fill. Each hides the
        // keyboard, then limits the choice to the span from now to one year ahead.
        findViewById<LinearLayout>(R.id.llPushStartTime).setOnClickListener {
            KeyBoardUtils.hideSoftKeyboard(this)
            val selectedDate = Calendar.getInstance()
            selectedDate.time = Date()
            val startDate = Calendar.getInstance()
            startDate.time = Date()
            // startDate is the upper bound of the range, one year from now, despite its name.
            startDate.add(Calendar.YEAR, 1)
            // The picker writes only the TextView, not the model. submit and isFull read the time
            // from the view text, so the view is the source of truth for the four times.
            val pvTime = TimePickerBuilder(this) { date, _ ->
                findViewById<TextView>(R.id.textPushStartTime).text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
                findViewById<TextView>(R.id.textPushStartTime).setTextColor(mContext.resources.getColor(R.color.white))
            }.setRangDate(selectedDate, startDate).setType(booleanArrayOf(true, true, true, true, true, false))
                .isCyclic(false).setTitleColor(Color.WHITE).setSubmitColor(Color.WHITE)
                .setCancelColor(Color.WHITE)
                .setTitleBgColor(mContext.resources.getColor(R.color.gray9))
                .setBgColor(mContext.resources.getColor(R.color.black23))
                .setTextColorCenter(Color.WHITE).build()
            pvTime.show()
        }
        findViewById<LinearLayout>(R.id.llPushEndTime).setOnClickListener {
            KeyBoardUtils.hideSoftKeyboard(this)
            val selectedDate = Calendar.getInstance()
            selectedDate.time = Date()
            val startDate = Calendar.getInstance()
            startDate.time = Date()
            startDate.add(Calendar.YEAR, 1)
            val pvTime = TimePickerBuilder(this) { date, _ ->
                findViewById<TextView>(R.id.textPushEndTime).text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
                findViewById<TextView>(R.id.textPushEndTime).setTextColor(mContext.resources.getColor(R.color.white))
            }.setRangDate(selectedDate, startDate).setType(booleanArrayOf(true, true, true, true, true, false))
                .isCyclic(false).setTitleColor(Color.WHITE).setSubmitColor(Color.WHITE)
                .setCancelColor(Color.WHITE)
                .setTitleBgColor(mContext.resources.getColor(R.color.gray9))
                .setBgColor(mContext.resources.getColor(R.color.black23))
                .setTextColorCenter(Color.WHITE).build()
            pvTime.show()
        }
        findViewById<LinearLayout>(R.id.llStartTime).setOnClickListener {
            KeyBoardUtils.hideSoftKeyboard(this)
            val selectedDate = Calendar.getInstance()
            selectedDate.time = Date()
            val startDate = Calendar.getInstance()
            startDate.time = Date()
            startDate.add(Calendar.YEAR, 1)
            val pvTime = TimePickerBuilder(this) { date, _ ->
                findViewById<TextView>(R.id.textStartTime).text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
                findViewById<TextView>(R.id.textStartTime).setTextColor(mContext.resources.getColor(R.color.white))
            }.setRangDate(selectedDate, startDate).setType(booleanArrayOf(true, true, true, true, true, false))
                .isCyclic(false).setTitleColor(Color.WHITE).setSubmitColor(Color.WHITE)
                .setCancelColor(Color.WHITE)
                .setTitleBgColor(mContext.resources.getColor(R.color.gray9))
                .setBgColor(mContext.resources.getColor(R.color.black23))
                .setTextColorCenter(Color.WHITE).build()
            pvTime.show()
        }
        findViewById<LinearLayout>(R.id.llEndTime).setOnClickListener {
            KeyBoardUtils.hideSoftKeyboard(this)
            val selectedDate = Calendar.getInstance()
            selectedDate.time = Date()
            val startDate = Calendar.getInstance()
            startDate.time = Date()
            startDate.add(Calendar.YEAR, 1)
            val pvTime = TimePickerBuilder(this) { date, _ ->
                findViewById<TextView>(R.id.textEndTime).text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
                findViewById<TextView>(R.id.textEndTime).setTextColor(mContext.resources.getColor(R.color.white))
            }.setRangDate(selectedDate, startDate).setType(booleanArrayOf(true, true, true, true, true, false))
                .isCyclic(false).setTitleColor(Color.WHITE).setSubmitColor(Color.WHITE)
                .setCancelColor(Color.WHITE)
                .setTitleBgColor(mContext.resources.getColor(R.color.gray9))
                .setBgColor(mContext.resources.getColor(R.color.black23))
                .setTextColorCenter(Color.WHITE).build()
            pvTime.show()
        }

        // Starts the system file chooser. The GPX check and upload happen under codes 4662 and
        // 4663.
        findViewById<LinearLayout>(R.id.llTrack).setOnClickListener {
            chooseGpx()
        }
    }

    /**
     * Paints every field from a model value. Each optional field either shows its value in white
     * or falls back to a gray prompt; isFull later detects the gray prompts by comparing the text.
     */
    private fun initLiveData() {
        liveModel.observe(this, {
            // A non-empty cover image hides the placeholder overlay and loads the full URL built
            // from base_url. An empty one restores the overlay and the default cover drawable.
            if(TextUtils.isNotEmpty(it.image)){
                findViewById<LinearLayout>(R.id.llImgTop).visibility = View.INVISIBLE
                GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, it.image), findViewById(R.id.imgTop))
            } else {
                findViewById<LinearLayout>(R.id.llImgTop).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgTop).setImageDrawable(
                    mContext.resources.getDrawable(R.drawable.img_top_push_active))
            }
            findViewById<EditText>(R.id.editTitle).setText(it.name)
            if(TextUtils.isNotEmpty(it.join_start_at)){
                findViewById<TextView>(R.id.textPushStartTime).text = it.join_start_at
                findViewById<TextView>(R.id.textPushStartTime).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                // These prompt strings must stay identical to those in isFull, which tests for an
                // unset time by comparing the label text with them.
                findViewById<TextView>(R.id.textPushStartTime).text = "请选择报名开始时间"
                findViewById<TextView>(R.id.textPushStartTime).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            if(TextUtils.isNotEmpty(it.join_end_at)){
                findViewById<TextView>(R.id.textPushEndTime).text = it.join_end_at
                findViewById<TextView>(R.id.textPushEndTime).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textPushEndTime).text = "请选择报名结束时间"
                findViewById<TextView>(R.id.textPushEndTime).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            if(TextUtils.isNotEmpty(it.start_at)){
                findViewById<TextView>(R.id.textStartTime).text = it.start_at
                findViewById<TextView>(R.id.textStartTime).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textStartTime).text = "请选择活动开始时间"
                findViewById<TextView>(R.id.textStartTime).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            if(TextUtils.isNotEmpty(it.end_at)){
                findViewById<TextView>(R.id.textEndTime).text = it.end_at
                findViewById<TextView>(R.id.textEndTime).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textEndTime).text = "请选择活动结束时间"
                findViewById<TextView>(R.id.textEndTime).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            if(TextUtils.isNotEmpty(it.address)){
                findViewById<TextView>(R.id.textLocation).text = it.address
                findViewById<TextView>(R.id.textLocation).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textLocation).text = "请选择活动地点"
                findViewById<TextView>(R.id.textLocation).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            // Shows the number of price groups. For example, a list of 3 entries produces a label
            // built around the count 3, while an empty list shows the prompt.
            if(it.price_info.size > 0) {
                findViewById<TextView>(R.id.textPrice).text = "已设置" + it.price_info.size + "组报名费用"
                findViewById<TextView>(R.id.textPrice).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textPrice).text = "请设置报名费用"
                findViewById<TextView>(R.id.textPrice).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            // The certificate string is shown as it is; the label is set in white only when it is
            // non-empty.
            if(TextUtils.isNotEmpty(it.cert_str)){
                findViewById<TextView>(R.id.textVert).setTextColor(mContext.resources.getColor(R.color.white))
                findViewById<TextView>(R.id.textVert).text = it.cert_str
            } else {
                findViewById<TextView>(R.id.textVert).setTextColor(mContext.resources.getColor(R.color.gray6))
                findViewById<TextView>(R.id.textVert).text = "请设置报名所需证书（选填）"
            }
            findViewById<EditText>(R.id.editDetail).setText(it.detail)
            if(TextUtils.isNotEmpty(it.detail_image)){
                GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, it.detail_image), findViewById(R.id.imgDetail))
            } else {
                findViewById<ImageView>(R.id.imgDetail).setImageDrawable(
                    mContext.resources.getDrawable(R.drawable.img_add_img))
            }
            // Only whether a track file exists is shown, never its name or URL.
            if(TextUtils.isNotEmpty(it.trajectory_file)){
                findViewById<TextView>(R.id.textTrack).text = "已选择"
                findViewById<TextView>(R.id.textTrack).setTextColor(mContext.resources.getColor(R.color.white))
            } else {
                findViewById<TextView>(R.id.textTrack).text = "请选择活动轨迹文件"
                findViewById<TextView>(R.id.textTrack).setTextColor(mContext.resources.getColor(R.color.gray6))
            }
            findViewById<EditText>(R.id.editSponsor).setText(it.sponsor_name)
            findViewById<EditText>(R.id.editSponsorDetail).setText(it.sponsor_intro)
            if(TextUtils.isNotEmpty(it.sponsor_intro_image)){
                GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, it.sponsor_intro_image), findViewById(R.id.imgSponsor))
            } else {
                findViewById<ImageView>(R.id.imgSponsor).setImageDrawable(
                    mContext.resources.getDrawable(R.drawable.img_add_img))
            }
        })
    }

    /**
     * Returns true only when all required fields are filled. It checks in order: title, the four
     * times, price, location, detail text, cover image and detail image. The first failure shows a
     * toast and returns false, so only one message appears per tap.
     */
    private fun isFull():Boolean{
        if(TextUtils.isEmpty(findViewById<EditText>(R.id.editTitle).text.toString())){
            // The title check shows the EditText's hint as its message.
            ToastUtil.showShort(findViewById<EditText>(R.id.editTitle).hint.toString())
            return false
        }

        // An unset time or price is recognised by its label still holding the prompt set by the
        // observer. Any text other than the prompt counts as set.
        if(findViewById<TextView>(R.id.textPushStartTime).text == "请选择报名开始时间"){
            ToastUtil.showShort("请选择报名开始时间")
            return false
        }

        if(findViewById<TextView>(R.id.textPushEndTime).text == "请选择报名结束时间"){
            ToastUtil.showShort("请选择报名结束时间")
            return false
        }

        if(findViewById<TextView>(R.id.textStartTime).text == "请选择活动开始时间"){
            ToastUtil.showShort("请选择活动开始时间")
            return false
        }

        if(findViewById<TextView>(R.id.textEndTime).text == "请选择活动结束时间"){
            ToastUtil.showShort("请选择活动结束时间")
            return false
        }

        if(findViewById<TextView>(R.id.textPrice).text == "请设置报名费用"){
            ToastUtil.showShort("请设置报名费用")
            return false
        }

        if(findViewById<TextView>(R.id.textLocation).text.toString() == "请选择活动地点"){
            // The location toast shows the label's own text, which at this point is the prompt.
            ToastUtil.showShort(findViewById<TextView>(R.id.textLocation).text.toString())
            return false
        }

        if(TextUtils.isEmpty(findViewById<EditText>(R.id.editDetail).text.toString())){
            ToastUtil.showShort("请填写活动详情")
            return false
        }

        // Images are checked in the model, because only a finished upload stores their URL there.
        if(TextUtils.isEmpty(liveModel.value!!.image)){
            ToastUtil.showShort("请上传封面图")
            return false
        }

        if(TextUtils.isEmpty(liveModel.value!!.detail_image)){
            ToastUtil.showShort("请上传详情图")
            return false
        }

        // Sponsor fields are all or nothing. If any of name, intro or image is given, all three
        // are required. For example, a name with an empty intro fails at the intro check, while
        // all three empty skips the block.
        if(TextUtils.isNotEmpty(findViewById<EditText>(R.id.editSponsorDetail).text.toString()) || TextUtils.isNotEmpty(
                findViewById<EditText>(R.id.editSponsor).text.toString()) || TextUtils.isNotEmpty(liveModel.value!!.sponsor_intro_image)
        ){
            if(TextUtils.isEmpty(findViewById<EditText>(R.id.editSponsor).text.toString())){
                ToastUtil.showShort("请输入赞助商名称")
                return false
            }
            if(TextUtils.isEmpty(findViewById<EditText>(R.id.editSponsorDetail).text.toString())){
                ToastUtil.showShort("请输入赞助商简介")
                return false
            }
            if(TextUtils.isEmpty(liveModel.value!!.sponsor_intro_image)){
                ToastUtil.showShort("请上传赞助商图片")
                return false
            }
        }
        return true
    }

    /**
     * Accepts any MIME type, so the .gpx extension is checked only after the choice, under code
     * 4662.
     */
    private fun chooseGpx(){
        val intent = Intent()
        intent.type = "*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, 4662)
    }

    /**
     * Posts the form. Text fields and times are read from the views, while URLs, address,
     * certificates and prices come from the model. On success the screen finishes only if
     * getResult accepts the response.
     */
    private fun submit(){
        Http.post {
            url = RiceHttpK.getUrl("submit-activity")

            params {
                // Throws if no user is logged in, since user is forced non-null.
                val user = MyApplication.getInstance().user!!
                "access_token" - user.access_token
                // id is added only when the model has one, so a blank model sends no id at all.
                if(TextUtils.isNotEmpty(liveModel.value!!.id))
                    "id" - liveModel.value!!.id
                "name" - findViewById<EditText>(R.id.editTitle).text.toString()
                "image" - liveModel.value!!.image
                "join_start_at" - findViewById<TextView>(R.id.textPushStartTime).text.toString()
                "join_end_at" - findViewById<TextView>(R.id.textPushEndTime).text.toString()
                "start_at" - findViewById<TextView>(R.id.textStartTime).text.toString()
                "end_at" - findViewById<TextView>(R.id.textEndTime).text.toString()
                "address" - liveModel.value!!.address
                "detail" - findViewById<EditText>(R.id.editDetail).text.toString()
                "detail_image" - liveModel.value!!.detail_image
                "cert_image" - liveModel.value!!.cert_image
                "trajectory_file" - liveModel.value!!.trajectory_file
                "price_info" - JSON.toJSONString(liveModel.value!!.price_info)
                "sponsor_name" - findViewById<EditText>(R.id.editSponsor).text.toString()
                "sponsor_intro" - findViewById<EditText>(R.id.editSponsorDetail).text.toString()
                "sponsor_intro_image" - liveModel.value!!.sponsor_intro_image
                "cert_str" - liveModel.value!!.cert_str
            }

            onSuccess {
                // getResult decides from the response whether the call succeeded. When it returns
                // false, the screen stays open.
                if(RiceHttpK.getResult(mContext,it,url)){
                    finish()
                }
            }

            onFail {
                // A failure message that contains "java" is logged in full and replaced by a
                // generic text for the toast. Any other message is shown as it is.
                var msg = it.message
                if(it.message.orEmpty().contains("java")) {
                    Logger.e(msg.orEmpty())
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    /**
     * Passes every result to the image selector first, then handles this screen's own request
     * codes. Each branch acts only on RESULT_OK, so a cancelled sub-screen leaves the model
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The image selector's results arrive through this activity, so without this call the
        // finish listener would never fire.
        ImageSelector.getInstance(this@PushActiveActivity).onHeaderResult(requestCode, resultCode, data)
        when(requestCode){
            4661 -> {
                if(resultCode == Activity.RESULT_OK){
                    // The cost screen returns its list as Gson-readable JSON under json, with the
                    // group count under size.
                    var json = data?.getStringExtra("json").orEmpty()
                    try {
                        val list = StringNullAdapter.gson.fromJson<MutableList<CostModel>>(json)
                        // If parsing throws, the old price_info is kept, yet the label below is
                        // still updated from the size extra.
                        liveModel.value!!.price_info = list
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A missing size defaults to 0, so the label then reports zero groups.
                    val size = data?.getIntExtra("size", 0) ?: 0
                    findViewById<TextView>(R.id.textPrice).text = "已设置" + size + "组报名费用"
                    findViewById<TextView>(R.id.textPrice).setTextColor(mContext.resources.getColor(R.color.white))
                }
            }

            4675 -> {
                if(resultCode == Activity.RESULT_OK){
                    var str = data?.getStringExtra("str").orEmpty()
                    try {
                        // Used only as a check. An empty str makes strToList throw: the
                        // certificates are cleared and the label shows its prompt again.
                        TextUtils.strToList(str)
                        liveModel.value!!.cert_str = str
                        findViewById<TextView>(R.id.textVert).setTextColor(mContext.resources.getColor(R.color.white))
                        findViewById<TextView>(R.id.textVert).text = str
                    } catch (e: Exception) {
                        e.printStackTrace()
                        liveModel.value!!.cert_str = ""
                        findViewById<TextView>(R.id.textVert).text = "请设置报名所需证书（选填）"
                    }
                    // The colour is set again from the final cert_str: white if it is non-empty,
                    // gray if it was cleared in the catch.
                    findViewById<TextView>(R.id.textVert).setTextColor(mContext.resources.getColor(if (TextUtils.isNotEmpty(liveModel.value!!.cert_str)) R.color.white else R.color.gray6))
                }
            }

            4674 -> {
                if(resultCode == Activity.RESULT_OK){
                    // An empty poiName is ignored, so the previous address and label stay.
                    val name = data?.getStringExtra("poiName").orEmpty()
                    if(TextUtils.isNotEmpty(name)) {
                        liveModel.value!!.address = name
                        findViewById<TextView>(R.id.textLocation).text = name
                        findViewById<TextView>(R.id.textLocation).setTextColor(mContext.resources.getColor(R.color.white))
                    }
                }
            }

            4662 -> {
                if(resultCode == Activity.RESULT_OK) {
                    try {
                        val uri = data?.data
                        if(uri != null) {
                            // The URI is resolved to a local file path by UriUtils, and any
                            // exception there is caught below with a generic toast.
                            val file = File(UriUtils.getFileFromUri(mContext, uri))
                            if(file.exists()) {
                                // The extension test ignores case: a name ending in .gpx,
                                // upper-cased, ends with .GPX and passes.
                                if(file.name.uppercase(Locale.CHINA).endsWith(".GPX")) {
                                    val intent = Intent(mContext, ActiveTrackActivity::class.java)
                                    // comparison only; the intent's action stays unset
                                    intent.action == Intent.ACTION_VIEW
                                    // The track screen receives a file URI and returns its result
                                    // under code 4663.
                                    intent.data = Uri.fromFile(file)
                                    startActivityForResult(intent, 4663)
                                } else
                                    ToastUtil.showShort("仅支持GPX格式的文件")
                            } else
                                ToastUtil.showShort("文件不存在")
                        } else
                            ToastUtil.showShort("选择的文件无效")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastUtil.showShort("打开文件失败")
                    }
                }
            }

            4663 -> {
                if(resultCode == Activity.RESULT_OK) {
                    // The result's data URI is resolved to a file again and uploaded. An empty
                    // bundle is passed, so no image target is involved.
                    val uri = data?.data
                    if(uri != null) {
                        val file = File(UriUtils.getFileFromUri(mContext, uri))
                        RequestUtils.getInstance(mContext).uploadFile(file.path, Bundle(), object : RequestUtils.OnRequestSuccessListener {
                            override fun onRequestSuccess(b: Bundle) {
                                // An upload with no url stores an empty string, but the label
                                // still shows the selected text.
                                liveModel.value!!.trajectory_file = b.getString("url", "") ?: ""
                                findViewById<TextView>(R.id.textTrack).text = "已选择"
                                findViewById<TextView>(R.id.textTrack).setTextColor(mContext.resources.getColor(R.color.white))
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * A missing extra makes the cast of null to the non-null type throw, as does a value of
     * another type. Both cases end in a blank ActiveModel, so liveModel.value is never null
     * afterwards.
     */
    override fun getIntentData() {
        try {
            liveModel.value = intent.extras?.getSerializable("model") as ActiveModel<CostModel>
        } catch (e: Exception) {
            e.printStackTrace()
            liveModel.value = ActiveModel()
        }
    }

    override fun getLayoutId() = R.layout.activity_push_active

    /**
     * Releases the image selector for this activity.
     */
    override fun clear() {
        ImageSelector.getInstance(this@PushActiveActivity).clear()
    }
}
