// Stand-in for the ad SDK's native (feed) ad: it loads at once as a plain "AD" view.
package com.bytedance.msdk.api.v2.ad.nativeAd

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.msdk.api.v2.ad.GMAdSdk

class GMNativeAd private constructor(context: Context) {
    private val view = TextView(context).apply { text = "AD" }

    fun getExpressView(): View = view

    fun destroy() {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    companion object {
        fun load(context: Context, onLoaded: (GMNativeAd) -> Unit) {
            GMAdSdk.shown.add("native")
            Handler(Looper.getMainLooper()).post { onLoaded(GMNativeAd(context)) }
        }
    }
}
