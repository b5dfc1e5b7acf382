// Stand-in for the Umeng push SDK's IUmengRegisterCallback (com.umeng.message): the answer to a push registration.
package com.umeng.message

interface IUmengRegisterCallback {
    fun onSuccess(deviceToken: String)

    fun onFailure(s: String, s1: String)
}
