// Stand-in for the ad SDK (reward and interstitial ads): an ad "plays" at once and a reward ad
// reports done, so its listener runs. [GMAdSdk.shown] records each ad played, in order.
package com.bytedance.msdk.api.v2.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface RewardListener {
    fun onRewardDone()
}

object GMAdSdk {
    val shown = mutableListOf<String>()

    fun showRewardAd(activity: Activity, listener: RewardListener) {
        shown.add("reward")
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing) listener.onRewardDone() }
    }

    fun showInterstitial(activity: Activity, onClose: (() -> Unit)?) {
        shown.add("interstitial")
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing) onClose?.invoke() }
    }
}
