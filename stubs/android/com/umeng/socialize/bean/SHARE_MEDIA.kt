// Stand-in for the Umeng social SDK's SHARE_MEDIA platforms (com.umeng.socialize.bean).
package com.umeng.socialize.bean

enum class SHARE_MEDIA { WEIXIN }
