/*
 * Lets the user write text, attach either up to MAX_IMAGE_NUM uploaded images or one uploaded
 * video with its cover, and post them to the community endpoint. The images list drives the
 * PublishImageAdapter grid, and an empty string in it stands for the add-picture tile. Each picked
 * file is uploaded first through RequestUtils, and only the returned URL is stored in that list.
 * The isVideo and videoCover fields record which kind of post publish() should build. The toolbar
 * OK button checks the text and that at least one real URL exists before publish() runs.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.dubhe.imageselector.ImageSelector
import com.dubhe.imageselector.ImgTextOptionModel
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.android.volley.VolleyError
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.PublishImageAdapter
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.FileUtils2
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.tool.VideoUtils

import kotlinx.android.synthetic.main.activity_publish_dynamic.*

import java.io.File

/**
 * 发布动态
 *
 */
class PublishDynamicActivity : BaseActivity() {

    /**
     * Set true when a video upload succeeds and false when an image is picked; publish() branches
     * on it.
     */
    var isVideo = false
    lateinit var publishImageAdapter: PublishImageAdapter
    /**
     * Holds uploaded URLs plus at most one trailing "" placeholder; in video mode it holds only
     * the video URL.
     */
    var images: MutableList<String> = mutableListOf()
    lateinit var deleteDialog: OkCancelDialog
    val MAX_IMAGE_NUM = 9
    /**
     * Filled asynchronously by the cover upload, so it stays "" until that second request
     * succeeds.
     */
    var videoCover = ""

    override fun getLayoutId(): Int =
        R.layout.activity_publish_dynamic

    override fun initView() {
        deleteDialog = OkCancelDialog(mContext)
        deleteDialog.setInfo("要删除这张图片吗？")

        // Adds a custom video entry to the selector menu, which routes to the system picker
        // instead of image clipping.
        ImageSelector.getInstance(this)
                .setEnableClip(false)
                .addItem(ImgTextOptionModel(R.drawable.vec_video_file, "视频"))
                .setOnCustomItemClickListener { itemText, _ ->
                    when (itemText) {
                        "视频" -> {
                            chooseVideo()
                        }
                    }
                }
        recyclerImg.layoutManager = GridLayoutManager(mContext, 3)
        // Seeds the grid with the add tile, so a new screen shows one empty cell at index 0.
        images.add("")
        publishImageAdapter = PublishImageAdapter(mContext, images)
        publishImageAdapter.setOnItemClickListener { _, _, i ->
            if (TextUtils.isEmpty(images[i])) {
                //选择照片
                ImageSelector.getInstance(this)
                        .setOnProcessFinishListener { path ->
                            isVideo = false
                            // The URL is added only after the server returns it; a failed upload
                            // leaves the list unchanged.
                            RequestUtils.getInstance(mContext).uploadFile(path, null, object : RequestUtils.OnRequestSuccessListener {
                                override fun onRequestSuccess(b: Bundle) {
                                    // Below the limit the URL is inserted before the placeholder,
                                    // e.g. [a, ""] becomes [a, b, ""]; at size 9 the placeholder
                                    // itself is overwritten, leaving nine images and no add tile.
                                    if (images.size < MAX_IMAGE_NUM) {
                                        images.add(i, b.getString("url", "") ?: "")
                                    } else {
                                        images.set(images.lastIndex, b.getString("url", "") ?: "")
                                    }
                                    publishImageAdapter.notifyDataSetChanged()
                                }
                            })
                        }.showImageSelectMenu()
            } else {
                //删除
                deleteDialog.setOnOkClickListener {
                    // Read before removal: a non-empty last entry means the grid was full and had
                    // no placeholder.
                    val lastImageIsNotEmpty = TextUtils.isNotEmpty(images[images.lastIndex])
                    images.removeAt(i)
                    publishImageAdapter.notifyItemRemoved(i)
                    // Restores the add tile after deleting from a full list, e.g. nine URLs become
                    // eight plus "".
                    if (lastImageIsNotEmpty) {
                        images.add("")
                        publishImageAdapter.notifyDataSetChanged()
                    }
                }
                deleteDialog.show()
            }
        }
        recyclerImg.adapter = publishImageAdapter
        toolbar.setOnOkClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val text = edit.text.toString()
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showShort("说点什么吧")
                    return
                }
                // the list always keeps an empty placeholder entry, so look for a real one
                if (images.none { TextUtils.isNotEmpty(it) }) {
                    ToastUtil.showShort("请选择动态图片或视频")
                    return
                }
                publish()
            }
        })
    }

    private fun chooseVideo() {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The same request code is matched in onActivityResult to recognise the picked video.
        startActivityForResult(intent, 4665)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the selector so its own camera or gallery requests still
        // complete.
        ImageSelector.getInstance(this).onHeaderResult(requestCode, resultCode, data)
        if (requestCode == 4665 && resultCode == RESULT_OK) {
            val uri: Uri? = data?.data
            if (uri != null) {
                RequestUtils.getInstance(mContext).uploadFile(FileUtils2(mContext).getFilePathByUri(uri) ?: "", null, object : RequestUtils.OnRequestSuccessListener {
                    override fun onRequestSuccess(b: Bundle) {
                        isVideo = true
                        // A video replaces any chosen images, so the list becomes just the video
                        // URL with no placeholder.
                        images.clear()
                        images.add(b.getString("url", "") ?: "")
                        publishImageAdapter.notifyDataSetChanged()
                        // This local value is the cover's file path, which shadows the field until
                        // the upload below stores the cover URL.
                        val videoCover = VideoUtils.getCover(File(FileUtils2(mContext)
                                .getFilePathByUri(uri)))
                        // Chains a second upload for the cover, so the field is set only after
                        // both requests succeed.
                        RequestUtils.getInstance(mContext).uploadFile(videoCover!!, null, object : RequestUtils.OnRequestSuccessListener {
                            override fun onRequestSuccess(b: Bundle) {
                                this@PublishDynamicActivity.videoCover = b.getString("url", "") ?: ""
                            }
                        })
                    }
                })
            } else {
                ToastUtil.showShort("选择的视频无效")
            }
        }
    }

    private fun publish() {
        Http.post {
            url = RiceHttpK.getUrl("submit-community")
            params {
                "access_token" - MyApplication.getInstance().user!!.access_token
                "content" - edit.text.toString()
                "adcode" - MyApplication.getInstance().user!!.adcode
                // For video, images[0] is the video URL and the cover URL goes in the image field.
                if (isVideo) {
                    "video" - images[0]
                    "image" - videoCover
                } else {
                    // Joins non-empty URLs with commas, e.g. [a, b, ""] gives "a,b," and then
                    // "a,b".
                    var imagesUrl = ""
                    for (image in images) {
                        if (TextUtils.isNotEmpty(image)) {
                            imagesUrl += "$image,"
                        }
                    }
                    if (imagesUrl.endsWith(",")) {
                        imagesUrl = imagesUrl.substring(0, imagesUrl.lastIndex)
                    }
                    "image" - imagesUrl
                }
            }
            onSuccess { byts ->
                if (RiceHttpK.getResult(mContext, byts, url)) {
                    finish()
                }
            }
            onFail { error: VolleyError ->
                var msg: String? = error.message
                // Messages containing "java" are logged in full and shown to the user as a generic
                // error instead.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    override fun clear() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the selector state tied to this activity.
        ImageSelector.getInstance(this).clear()
    }


    override fun getIntentData() {

    }
}
