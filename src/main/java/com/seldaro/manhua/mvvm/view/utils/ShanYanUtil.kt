/*
 * Signs the user in with the backend. openLogin starts the ShanYan one-key login and passes its
 * token to login with type "shanyan"; App's QQ listener calls login with "qq". login runs the
 * ComicChapter request on an IO thread and handles the answer on the main thread.
 */
package com.seldaro.manhua.mvvm.view.utils

import android.app.Activity
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.shulin.tools.bean.Bean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import reader.data.AppData
import reader.mvvm.api.ComicChapter
import reader.mvvm.view.util.ToastUtil
import tools.base.BaseApplication
import tools.base.ResponseObserver
import tools.base.ResponseReceiver
import tools.event.MessageEvent

object ShanYanUtil {
    fun openLogin(activity: Activity) = OneKeyLoginManager.openLoginAuth(activity) { login("shanyan", it) }

    /** Exchanges a sign-in SDK's [code] for the user: sets AppData.userInfo and token, posts AppData.userLiveData and event 103. */
    fun login(type: String, code: String) {
        BaseApplication.getRetrofit().create(ComicChapter::class.java).login(type, code)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(ResponseObserver(object : ResponseReceiver<Bean<UserInfo>> {
                override fun onSuccess(bean: Bean<UserInfo>) {
                    // Anything other than code 200 with data shows the server's msg as a toast
                    // instead.
                    if (bean.code == 200 && bean.data != null) {
                        AppData.userInfo = bean.data
                        AppData.token = bean.data?.token
                        // Setting value directly is allowed because observeOn delivers on the main
                        // thread. userInfo and token are set first, so observers and event 103
                        // listeners can already read them.
                        AppData.userLiveData.value = bean
                        EventBus.getDefault().post(MessageEvent(103, null))
                    } else {
                        ToastUtil.showMessage(bean.msg)
                    }
                }

                // Network errors get no toast and change no state.
                override fun onError(e: Throwable) {}
            }))
    }
}
