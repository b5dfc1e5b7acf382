// Stand-in for the dubhe image selector (com.dubhe.imageselector): an extra entry for the selector's menu.
package com.dubhe.imageselector

class ImgTextOptionModel(val icon: Int, val text: String)
