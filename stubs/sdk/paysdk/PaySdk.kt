// Stand-in for the WeChat Pay and Alipay SDKs (app, H5, web and mini-program payments): both apps
// count as installed and every payment answers unpaid. Only a test sets [PaySdk.paid]; a paid payment
// then calls the order's notify_url, as the provider's server would.
package paysdk

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object PaySdk {
    @Volatile
    var paid = false

    /** Each payment asked for, as "channel:order". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    fun isInstalled(app: String): Boolean = app == "wechat" || app == "alipay"

    /** Pays [order] (JSON: order_id, notify_url); it blocks, so call it off the main thread. */
    fun pay(channel: String, order: String): Boolean {
        requests.add("$channel:$order")
        if (!paid) return false
        val json = JSONObject(order)
        val body = FormBody.Builder().add("order_id", json.getString("order_id")).build()
        OkHttpClient().newCall(Request.Builder().url(json.getString("notify_url")).post(body).build()).execute().close()
        return true
    }

    fun launchMiniProgram(appId: String, path: String) {
        requests.add("mini:$appId/$path")
    }
}
