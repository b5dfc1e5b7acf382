/*
 * Turns on WebViewActivity's inApp switch, which the parent reads in initView and onBackPressed.
 */
package com.belsara.activity

/**
 * 应用内浏览：链接在本页内打开，返回键先回到上一页。
 */
class WebViewInAppActivity : WebViewActivity() {
    override val inApp = true
}
