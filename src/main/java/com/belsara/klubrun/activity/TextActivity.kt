/*
 * Handles a VIEW intent for a file. It resolves the intent's URI to a path, shows the file name in
 * the toolbar and the whole content as UTF-8 text, then parses a second stream with PullGPXUtils.
 * A missing file, a parse error or zero points shows a toast and finishes. Any other action leaves
 * the screen empty.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.gpx.PullGPXUtils
import com.belsara.tool.FileUtils2
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar

import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset

class TextActivity : BaseActivity() {
    override fun clear() {
    }

    override fun getLayoutId() = R.layout.text

    override fun getIntentData() {
    }

    override fun initView() {
        val action: String? = intent.action
        if (ACTION == action) {
            val data: Uri? = intent.data
            // Converts the intent's URI into a filesystem path so it can be opened as a File.
            val filePath = FileUtils2(mContext).getFilePathByUri(data)
            val file = File(filePath)
            if (!file.exists()) {
                ToastUtil.showShort("文件不存在")
                finish()
                return
            }
            findViewById<RiceToolbar>(R.id.toolbar).setTitle(file.name)
            // The text is shown before validation, so an invalid file appears briefly before the
            // activity finishes.
            findViewById<TextView>(R.id.text).text = file.readText(Charset.forName("utf8"))
            // A separate stream for the parser, closed in finally whether parsing succeeds, finds
            // no points or throws.
            val stream = FileInputStream(file)
            // the file must contain at least one GPX point
            try {
                if (PullGPXUtils.pull2xml(stream).points.size <1){
                    ToastUtil.showLong("解析失败，没有找到坐标点信息")
                    finish()
                }
            } catch (e: Exception) {
                ToastUtil.showLong("解析失败，没有找到坐标点信息")
                finish()
                e.printStackTrace()
            } finally {
                stream.close()
            }
        }
    }


    companion object {
        /**
         * Compared against the launching intent's action in initView.
         */
        const val ACTION = Intent.ACTION_VIEW
    }
}
