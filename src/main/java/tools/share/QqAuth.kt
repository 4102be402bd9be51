/*
 * Passes an activity result on to the Tencent SDK so a QQ login listener gets its outcome, and
 * returns what the SDK returns.
 */
package tools.share

import android.content.Intent
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

object QqAuth {
    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean =
        Tencent.onActivityResultData(requestCode, resultCode, data, listener)
}
