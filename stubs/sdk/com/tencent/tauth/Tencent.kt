// Stand-in for the QQ sign-in SDK: an OK result of its sign-in screen completes with an access token,
// which the app's backend exchanges for the user; any other result is a cancel.
package com.tencent.tauth

import android.app.Activity
import android.content.Intent
import org.json.JSONObject

interface IUiListener {
    fun onComplete(response: JSONObject)
    fun onCancel()
}

object Tencent {
    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
        if (resultCode == Activity.RESULT_OK) {
            listener?.onComplete(JSONObject().put("access_token", "qq-$requestCode-" + System.nanoTime()))
        } else {
            listener?.onCancel()
        }
        return listener != null
    }
}
