/*
 * Lets the logged-in user change their avatar, nickname and gender, and opens a separate sign-up
 * info screen. initView sets up the image selector, the nickname input dialog and the gender
 * option dialog. Each confirmed choice ends in updateData, which posts the access token and one
 * field. A successful post makes the app refetch the user, and the liveUser observer then redraws
 * the header image, nickname and gender. onActivityResult must pass picker results to
 * ImageSelector so that a cropped image reaches the upload callback.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dubhe.imageselector.ImageSelector
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.InputDialog
import com.belsara.dialog.TLoadingDialog
import com.belsara.dialog.TextOptionDialog
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.model.SelectOption
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil

/**
 * @Description: 编辑资料页面
 */
class EditDataActivity : BaseActivity() {

    /**
     * These dialogs are created in initView, and using any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inputDialog: InputDialog
    lateinit var textOptionDialog: TextOptionDialog<GenderModel>
    lateinit var loadingDialog: TLoadingDialog

    //性别字典
    var genders: MutableList<GenderModel> = mutableListOf()

    /**
     * Adapts a gender entry to SelectOption, so TextOptionDialog can show the text and store the
     * checked state in is_checked.
     */
    data class GenderModel(var id: Int = 0, var text: String = "", var is_checked: Boolean = false) :
        SelectOption {
        override fun getOptionString(): String {
            return text
        }

        override fun isChecked(): Boolean {
            return is_checked
        }

        override fun setChecked(isChecked: Boolean) {
            is_checked = isChecked
        }
    }

    override fun clear() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_data
    }

    override fun getIntentData() {
    }

    override fun initView() {
        // 2: rectangular clip mode
        ImageSelector.getInstance(this).setEnableClip(true).setClipMode(2)
            .setOnProcessFinishListener(object : ImageSelector.OnProcessFinishListener {

                override fun onProcessFinish(imgPath: String) {
                    //上传到服务器
                    RequestUtils.getInstance(mContext).uploadFile(
                        imgPath,
                        Bundle(),
                        object : RequestUtils.OnRequestSuccessListener {

                            override fun onRequestSuccess(bundle: Bundle) {
                                // A reply without a url key becomes an empty string, so no avatar
                                // update is sent.
                                val url: String = bundle.getString("url") ?: ""
                                if (TextUtils.isNotEmpty(url))
                                    updateData("update-user-head", url)
                            }
                        })


                }
            })

        loadingDialog = TLoadingDialog(mContext, true)


        inputDialog = InputDialog(mContext, "请输入昵称")
        inputDialog.setOnOkClickListener(object : InputDialog.OnOkClickListener {
            override fun onOkClick(str: String) {
                updateData("update-username", str)
            }
        })

        //性别
        genders.add(GenderModel(1, "男"))
        // The id, not the text, is what gets posted; for example, choosing 女 sends gender=2.
        genders.add(GenderModel(2, "女"))
        textOptionDialog = TextOptionDialog(mContext, genders)
        textOptionDialog.setTitle("请选择性别")
        textOptionDialog.setOnOkClickListener(object : TextOptionDialog.OnOkClickListener<GenderModel> {
            override fun onOkClick(t: GenderModel) {
                updateData("update-gender", "${t.id}")
            }


        })


        findViewById<ConstraintLayout>(R.id.constraintHeader).setOnClickListener {
            ImageSelector.getInstance(this).showImageSelectMenu()
        }


        findViewById<ConstraintLayout>(R.id.constraintNickname).setOnClickListener {
            inputDialog.show()
        }

        findViewById<ConstraintLayout>(R.id.constraintGender).setOnClickListener {
            textOptionDialog.show()
        }

        //完善资料
        findViewById<ConstraintLayout>(R.id.constraintData).setOnClickListener {
            ActivityUtils.openActivity(mContext, SignupInfoActivity::class.java)
        }

        // Tied to this activity's lifecycle; a null user leaves the views as they are.
        MyApplication.getInstance().liveUser.observe(this, {

            if (it != null) {
                GlideLoadUtils.getInstance().glideLoad(
                    mContext,
                    TextUtils.getImgUrl(RiceHttpK.base_url, it.avatar),
                    findViewById<ImageView>(R.id.imgHeader)
                )


                // The gender string from the user object is shown as is, not mapped through the
                // genders list.
                findViewById<TextView>(R.id.textNickName).text = it.nickname
                findViewById<TextView>(R.id.textGender).text = it.gender

            }
        })

    }


    /**
     *更新用户数据
     */
    fun updateData(urlPath: String, value: String = "") {


        Http.post {
            url = RiceHttpK.getUrl(urlPath)

            // Needs a logged-in user; the !! throws when it is null.
            params {

                "access_token" - MyApplication.getInstance().user!!.access_token
                // Picks the parameter name from the path; for example, update-username with "abc"
                // posts username=abc. An unmatched path sends only access_token.
                when (urlPath) {
                    "update-username" -> "username" - value
                    "update-user-head" -> "avatar" - value
                    "update-gender" -> "gender" - value
                }


            }

            // The loading dialog stays up from onStart until onFinish, so it is dismissed on both
            // success and failure.
            onStart {
                loadingDialog.show()
            }

            onFinish {

                loadingDialog.dismiss()
            }

            onSuccess {


                // The refetch runs only when getResult accepts the response, and the new user data
                // reaches the screen through the liveUser observer.
                if (RiceHttpK.getResult(mContext, it, url)) {
                    //重新获取一次用户信息
                    MyApplication.getInstance().getUserInfoFromWeb()
                }
            }

            onFail { error ->
                var errorMsg = error.message
                // Messages containing "java" are written to the log, and the user sees a generic
                // text instead of the raw error.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(errorMsg ?: "")
                    errorMsg = "未知错误"
                }
                ToastUtil.showShort(errorMsg)

            }


        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result so ImageSelector can do its clip step and then call onProcessFinish.
        ImageSelector.getInstance(this).onHeaderResult(requestCode, resultCode, data)
    }

}
