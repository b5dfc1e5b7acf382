/*
 * Wraps a single payment data string, defaulting to empty.
 */
package com.belsara.klubrun.model

data class AliPayModel(var alipayPaydata: String = "")
