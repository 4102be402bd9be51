package reader.mvvm.view.util

import android.app.Activity
import com.bytedance.msdk.api.v2.ad.GMAdSdk
import com.bytedance.msdk.api.v2.ad.RewardListener
import com.seldaro.manhua.mvvm.model.bean.PayItem
import org.json.JSONObject
import reader.data.AppData
import tools.analytics.EventTracker

object UserStatus {
    fun isVip(): Boolean = (AppData.userInfo?.isvip ?: 0) > 1

    /** Ads are on in the config and the user is logged out or has isvip 0, 1, 6 or 9. */
    fun showAds(): Boolean =
        AppData.config.adStatus == 1 && AppData.userInfo?.isvip.let { it == null || it <= 1 || it == 6 || it == 9 }
}

/** When the last ad or loading hint showed: they share one 3-second throttle. */
object ClickThrottle {
    var lastTime = 0L
}

object AdHelper {
    fun showRewardAd(activity: Activity, listener: RewardListener) = GMAdSdk.showRewardAd(activity, listener)

    fun showInterstitial(activity: Activity, onClose: (() -> Unit)?) = GMAdSdk.showInterstitial(activity, onClose)
}

object PayTracker {
    fun trackPaySuccess(item: PayItem?, source: String, comicId: String?, payType: String) = EventTracker.onEventV3(
        "paySuccess", JSONObject().put("source", source).put("comicId", comicId).put("payType", payType)
            .put("payId", item?.id).put("price", item?.price)
    )
}
