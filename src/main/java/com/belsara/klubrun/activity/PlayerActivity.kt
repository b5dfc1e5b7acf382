package com.belsara.klubrun.activity

import android.net.Uri
import android.widget.MediaController
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.TextUtils
import kotlinx.android.synthetic.main.activity_player.*

/**
 * Plays the video of the "url" extra (a stored path, joined to the server base, or a full url).
 */
class PlayerActivity : BaseActivity() {

    private var url = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_player
    }

    override fun getIntentData() {
        url = intent.getStringExtra("url") ?: ""
    }

    override fun initView() {
        val controller = MediaController(this)
        controller.setAnchorView(videoPlayer)
        videoPlayer.setMediaController(controller)
        videoPlayer.setVideoURI(Uri.parse(TextUtils.getImgUrl(RiceHttpK.base_url, url)))
        videoPlayer.start()
    }

    override fun clear() {
        videoPlayer.stopPlayback()
    }
}
