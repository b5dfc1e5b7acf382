// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): always answers unpaid unless test code sets answerPaid.
package com.alipay.sdk.app

import android.app.Activity

/** No payment service here: every payment answers unpaid (resultStatus 6001, user cancelled). */
class PayTask(activity: Activity) {

    /** Blocks like the real call would; returns the result map with resultStatus, result and memo. */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        if (answerPaid) {
            mapOf("resultStatus" to "9000", "result" to "", "memo" to "")
        } else {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
        }

    companion object {
        /** For tests only: true makes payV2 answer paid (9000). */
        @JvmStatic
        @Volatile
        var answerPaid = false
    }
}
