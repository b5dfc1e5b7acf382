// Stand-in for the xyzlf share library's ShareConstant (com.xyzlf.share.library.interfaces): the share channel flags.
package com.xyzlf.share.library.interfaces

object ShareConstant {
    const val SHARE_CHANNEL_WEIXIN_FRIEND = 1
    const val SHARE_CHANNEL_WEIXIN_CIRCLE = 2
    const val SHARE_CHANNEL_QQ = 8
    const val SHARE_CHANNEL_QZONE = 16
    const val REQUEST_CODE = 20112
}
