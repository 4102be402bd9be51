/*
 * Loads a comic's details, chapter list, download count and a single chapter's content from the
 * repository, and hands each successful result to the view through its own LiveData. initLiveData
 * must run first: it creates the four LiveData fields that the request methods write to and wires
 * each one to a matching view callback. A network request is subscribed only when the device
 * reports an available active network. Otherwise the callback's onError runs at once and an
 * EventBus event is posted. Chapter content is also kept in AppData.chapterCache, keyed by work
 * and chapter id.
 */
package com.seldaro.manhua.mvvm.viewmode

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.Observer
import com.google.gson.reflect.TypeToken
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.shulin.tools.bean.Bean
import reader.data.AppData
import reader.mvvm.contract.ComicDetailsViewModel
import shared.comic.app.mvvm.contract.ComicDetailsRepository
import reader.mvvm.contract.ComicDetailsView
import shared.comic.app.mvvm.state.ComicDetailsState
import reader.mvvm.view.util.TextUtil
import shared.tools.core.base.BaseViewModel
import shared.tools.core.base.ObservableLiveData
import shared.tools.core.base.ObserverAdapter
import shared.tools.core.base.ResultCallback
import shared.tools.core.base.ViewModelState
import tools.event.MessageEvent
import tools.util.JsonUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class ComicDetailsViewModelImpl : BaseViewModel<ComicDetailsView, ComicDetailsRepository>(), ComicDetailsViewModel{
    /**
     * Each lateinit field is assigned only in initLiveData, so touching one before that call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var details: ObservableLiveData<Bean<Comic>>
    private lateinit var list: ObservableLiveData<Bean<String>>
    private lateinit var comicDownloadCount: ObservableLiveData<Bean<ComicDownloadBean>>
    private lateinit var chapterDetailsLiveData: ObservableLiveData<Bean<ChapterDetails>>

    /**
     * Each observer unwraps the bean with !! and forwards it to the matching view method. view is
     * read at delivery time, so a null view drops the value. The first three observers throw if
     * lifecycleOwner is null.
     */
    override fun initLiveData(): ViewModelState? {
        details = ObservableLiveData<Bean<Comic>>()
        details.observe(lifecycleOwner!!, object : Observer<Bean<Comic>> {
            override fun onChanged(bean: Bean<Comic>?) {
                view?.onComicDetailLoaded(bean!!)
            }
        })

        list = ObservableLiveData<Bean<String>>()
        list.observe(lifecycleOwner!!, object : Observer<Bean<String>> {
            override fun onChanged(bean: Bean<String>?) {
                view?.onChapterListLoaded(bean!!)
            }
        })

        comicDownloadCount = ObservableLiveData<Bean<ComicDownloadBean>>()
        comicDownloadCount.observe(lifecycleOwner!!, object : Observer<Bean<ComicDownloadBean>> {
            override fun onChanged(bean: Bean<ComicDownloadBean>?) {
                view?.onDownloadLoaded(bean!!)
            }
        })

        chapterDetailsLiveData = ObservableLiveData()
        // 没有生命周期持有者时不订阅
        lifecycleOwner?.let {
            chapterDetailsLiveData.observe(it, object : Observer<Bean<ChapterDetails>> {
                override fun onChanged(bean: Bean<ChapterDetails>?) {
                    view?.onChapterLoaded(bean!!)
                }
            })
        }

        return ComicDetailsState()
    }

    /**
     * The repository observable is built first and then subscribed with work on the io scheduler
     * and delivery on the main thread, which LiveData.setValue requires. Success goes into
     * details, and errors go straight to view.onError.
     */
    override fun getComicDetails(work_id: String) {
        val context = context!!
        val observable = repository!!.getComicDetails(work_id)!!
        val callback = object : ResultCallback<Bean<Comic>> {
            override fun onSuccess(bean: Bean<Comic>) {
                details.setValue(bean)
            }

            override fun onError(e: Throwable) {
                view?.onError(e)
            }
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network yields null, which the elvis operator treats as offline.
        if (connectivityManager.activeNetworkInfo?.isAvailable ?: false) {
            observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter(callback))
        } else {
            // 无网络：回调错误并发送无网络事件
            callback.onError(Throwable())
            // This branch runs synchronously on the calling thread, unlike the subscribed path,
            // and the event carries a null payload.
            EventBus.getDefault().post(MessageEvent<Any>(99, null))
        }
    }

    /**
     * Same flow as getComicDetails. The chapter list arrives as a Bean<String> and is published to
     * list without parsing.
     */
    override fun getChapterList(work_id: String) {
        val context = context!!
        val observable = repository!!.getComicChapters(work_id)!!
        val callback = object : ResultCallback<Bean<String>> {
            override fun onSuccess(bean: Bean<String>) {
                list.setValue(bean)
            }

            override fun onError(e: Throwable) {
                view?.onError(e)
            }
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isAvailable ?: false) {
            observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter(callback))
        } else {
            // 无网络：回调错误并发送无网络事件
            callback.onError(Throwable())
            EventBus.getDefault().post(MessageEvent<Any>(99, null))
        }
    }

    /**
     * Same flow, keyed by the numeric comic id, with the result going into comicDownloadCount.
     */
    override fun getDownloadCount(comicId: Int) {
        val context = context!!
        val observable = repository!!.getDownloadCount(comicId)!!
        val callback = object : ResultCallback<Bean<ComicDownloadBean>> {
            override fun onSuccess(bean: Bean<ComicDownloadBean>) {
                comicDownloadCount.setValue(bean)
            }

            override fun onError(e: Throwable) {
                view?.onError(e)
            }
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isAvailable ?: false) {
            observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter(callback))
        } else {
            // 无网络：回调错误并发送无网络事件
            callback.onError(Throwable())
            EventBus.getDefault().post(MessageEvent<Any>(99, null))
        }
    }

    /**
     * Chapter content comes from AppData.chapterCache when present and from the network otherwise.
     * A cache hit ends the call even if the copy is null, so no request is made and the view
     * receives nothing.
     */
    override fun getChapterDetails(work_id: String, chapter_id: String) {
        // For work_id "12" and chapter_id "3" the key is "12|3", and the same key is used to store
        // the result below.
        val key = "$work_id|$chapter_id"
        val chapterDetails = AppData.chapterCache[key]

        // 有缓存时只使用缓存的副本
        if (chapterDetails != null){
            val bean = JsonUtil.copy(chapterDetails, object : TypeToken<Bean<ChapterDetails>?>() {})
            if (bean!=null){
                chapterDetailsLiveData.setValue(bean)
            }
            return
        }

        val context = context!!
        // This is the only request here that passes AppData.token.
        val observable = repository!!.getChapterDetails(work_id, chapter_id, AppData.token)!!
        val callback = object : ResultCallback<Bean<String>> {
            override fun onSuccess(bean: Bean<String>) {
                // The response body is decoded with TextUtil.decode and then parsed as
                // ChapterDetails. A null body skips decode and passes null to fromJson.
                val dataStr = bean.data
                val decoded = dataStr?.let { TextUtil.decode(it) }
                val data = JsonUtil.fromJson(decoded, ChapterDetails::class.java)

                // The parsed data is rewrapped with the original code and msg, so the view sees
                // the server status alongside it.
                val newBean = Bean<ChapterDetails>()
                newBean.data = data
                newBean.code = bean.code
                newBean.msg = bean.msg

                // Only a 200 response is cached. Other codes are still delivered to the view, but
                // the next call for the same key goes to the network again.
                if (bean.code == 200){
                    AppData.chapterCache.put(key, newBean)
                }

                // The view receives the value returned by JsonUtil.copy, not the newBean stored
                // in the cache. If it is null, nothing is delivered even though a 200 response was
                // still cached.
                val copied = JsonUtil.copy(newBean, object : TypeToken<Bean<ChapterDetails>?>() {})
                if (copied!=null){
                    chapterDetailsLiveData.setValue(copied)
                }
            }

            override fun onError(e: Throwable) {
                view?.onError(e)
            }
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isAvailable ?: false) {
            observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter(callback))
        } else {
            // 无网络：回调错误并发送无网络事件
            callback.onError(Throwable())
            // Same offline handling as the other requests, and nothing is cached in this branch.
            EventBus.getDefault().post(MessageEvent<Any>(99, null))
        }
    }
}
