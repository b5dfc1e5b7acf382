package com.belsara.klubrun.utils

import android.app.Activity
import com.xyzlf.share.library.bean.ShareEntity
import com.xyzlf.share.library.interfaces.ShareConstant
import com.xyzlf.share.library.util.ShareUtil

/**
 * Shares a title, text, link and image (a url or a local path) to one channel: target is a
 * ShareConstant channel flag (1 WeChat friend, 2 WeChat moments, 8 QQ, 16 QZone).
 */
object ShareUtils {
    fun doShare(activity: Activity, title: String?, content: String?, url: String?, image: String?, target: Int) {
        ShareUtil.startShare(activity, target, ShareEntity(title, content, url, image), ShareConstant.REQUEST_CODE)
    }
}
