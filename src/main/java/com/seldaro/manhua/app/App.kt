/*
 * Application that opens DbManager's database once super.onCreate has done the base setup. Its
 * companion holds a shared listener that passes a QQ access_token to ShanYanUtil.login and ignores
 * cancellation.
 */
package com.seldaro.manhua.app

import com.seldaro.manhua.mvvm.view.utils.ShanYanUtil
import com.tencent.tauth.IUiListener
import org.json.JSONObject
import reader.db.DbManager
import tools.base.BaseApplication

class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        DbManager.open(this)
    }

    companion object {
        /** Completes a QQ sign-in with the backend. */
        val loginListener = object : IUiListener {
            override fun onComplete(response: JSONObject) = ShanYanUtil.login("qq", response.getString("access_token"))

            override fun onCancel() {}
        }
    }
}
