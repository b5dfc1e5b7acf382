// Stand-in for the xyzlf share library's ShareEntity (com.xyzlf.share.library.bean): what is shared.
package com.xyzlf.share.library.bean

class ShareEntity @JvmOverloads constructor(
    var title: String?,
    var content: String?,
    var url: String? = null,
    var imgUrl: String? = null
)
