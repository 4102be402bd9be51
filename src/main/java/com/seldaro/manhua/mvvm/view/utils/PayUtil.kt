/*
 * Thin wrapper over PaySdk. Each payment starts a new thread for the blocking PaySdk.pay call with
 * a fixed channel name, and runs its callback on the UI thread only when that call returns true.
 * Install checks and the mini-program launch call PaySdk on the caller's thread.
 */
package com.seldaro.manhua.mvvm.view.utils

import android.app.Activity
import org.greenrobot.eventbus.EventBus
import paysdk.PaySdk
import tools.event.MessageEvent

/** Hands an order to a payment app; the reader learns the result from the backend (web payments: event 110). */
class PayUtil(private val activity: Activity) {
    private fun pay(channel: String, order: String, onPaid: () -> Unit = {}) = Thread {
        if (PaySdk.pay(channel, order)) activity.runOnUiThread(onPaid)
    }.start()

    fun payByAlipay(order: String) = pay("alipay", order)

    fun payByWechat(order: String) = pay("wechat", order)

    fun payByWechatH5(order: String) = pay("wechat_h5", order)

    fun payByWeb(order: String, tag: String) = pay("web", order) { EventBus.getDefault().post(MessageEvent(110, tag)) }

    fun isWechatInstalled(): Boolean = PaySdk.isInstalled("wechat")

    fun isAlipayInstalled(): Boolean = PaySdk.isInstalled("alipay")

    /**
     * Builds the mini-program path with a query, so "pages/pay" with ids 7 and "vip" becomes
     * "pages/pay?pay_id=7&pay_type=vip".
     */
    fun openMiniProgram(payId: String, kind: String, miniAppId: String, path: String) =
        PaySdk.launchMiniProgram(miniAppId, "$path?pay_id=$payId&pay_type=$kind")
}
