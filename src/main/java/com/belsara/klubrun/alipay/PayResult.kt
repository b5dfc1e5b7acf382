package com.belsara.klubrun.alipay

/**
 * The answer of PayTask.payV2. resultStatus "9000" means paid, "8000" means still being confirmed.
 */
class PayResult(raw: Map<String, String>?) {
    val resultStatus: String = raw?.get("resultStatus") ?: ""
    val result: String = raw?.get("result") ?: ""
}
