/*
 * Collects one uploaded image for each item named in the "need" extra. Tapping a row opens
 * ImageSelector. When picking finishes, the image is uploaded through RequestUtils, and on success
 * the row keeps the local path and the returned url and is redrawn. The toolbar's OK returns all
 * urls with RESULT_OK only when every row has one; otherwise it shows how many are still missing.
 * Every activity result is passed on to ImageSelector.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dubhe.imageselector.ImageSelector
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.UploadVertAdapter
import com.belsara.klubrun.model.UploadVertModel
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar

class UploadVertActivity : BaseActivity() {

    lateinit var uploadVertAdapter: UploadVertAdapter
    /**
     * One model per entry of "need", in the same order; adapter positions index straight into this
     * list.
     */
    var listUploadVert: MutableList<UploadVertModel> = ArrayList()
    override fun clear() {
    }


    override fun getLayoutId(): Int = R.layout.activity_upload_vert

    override fun getIntentData() {
        // A missing or empty "need" yields no rows, so OK succeeds at once with an empty list (0
        // rows minus 0 urls).
        val need = intent.extras?.getString("need", "") ?: ""
        if (TextUtils.isNotEmpty(need)) {
            TextUtils.strToList(need).forEach {
                listUploadVert.add(UploadVertModel(it))
            }
        }
    }


    override fun initView() {
        ImageSelector.getInstance(this).setEnableClip(false)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)
        uploadVertAdapter = UploadVertAdapter(mContext, listUploadVert)
        uploadVertAdapter.onImgClickListener = (object :
            UploadVertAdapter.OnImgClickListener {
            override fun onImgClick(position: Int) {
                // The finish listener registered here captures this click's position, so the
                // upload result is written to the row that was tapped.
                ImageSelector.getInstance(this@UploadVertActivity).setOnProcessFinishListener {
                    RequestUtils.getInstance(mContext)
                        .uploadFile(it, Bundle(), object : RequestUtils.OnRequestSuccessListener {
                            override fun onRequestSuccess(b: Bundle) {
                                // The path and url are stored only after the upload reports
                                // success, so a failed upload leaves the row counted as missing.
                                listUploadVert[position].path = it
                                // A response without "url" stores an empty string, which the OK
                                // check treats as not uploaded.
                                listUploadVert[position].url = b.getString("url", "")
                                uploadVertAdapter.notifyItemChanged(position)
                            }
                        })
                }.showImageSelectMenu()
            }
        })
        findViewById<RecyclerView>(R.id.recycler).adapter = uploadVertAdapter
        findViewById<RiceToolbar>(R.id.toolbar).setOnOkClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val listUrl = ArrayList<String>()
                listUploadVert.forEach {
                    if (TextUtils.isNotEmpty(it.url)) {
                        listUrl.add(it.url)
                    }
                }
                // For example, 3 rows with 2 urls gives size 1, a toast saying one certificate is
                // still to upload, and no result.
                val size = listUploadVert.size - listUrl.size
                if (size > 0){
                    ToastUtil.showShort("还有"+size+"张证书待上传")
                    return
                }
                val intent = Intent()
                // Urls follow row order, since they are gathered by walking listUploadVert.
                intent.putStringArrayListExtra("list",listUrl)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to ImageSelector whatever the request code, after the base class
        // has seen it.
        ImageSelector.getInstance(this).onHeaderResult(requestCode, resultCode, data)
    }
}
