/*
 * Reader ViewModel. Loading the current, previous and next chapter shares one load path and
 * differs only in which Delivery gets the result. Each Delivery is created lazily and forwards to
 * the matching view callback. Chapter data arrives as an encoded string that load decodes with
 * TextUtil and parses into ChapterDetails.
 */
package com.seldaro.manhua.mvvm.viewmode

import android.os.Handler
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.shulin.tools.bean.Bean
import reader.data.AppData
import reader.mvvm.api.ReaderRepository
import reader.mvvm.contract.ComicReadView
import reader.mvvm.contract.ComicReadViewModel
import reader.mvvm.view.util.TextUtil
import reader.mvvm.viewmodel.Delivery
import shared.tools.core.base.BaseViewModel
import shared.tools.core.base.ResultCallback
import shared.tools.core.base.ViewModelState
import tools.util.JsonUtil

class ComicReadViewModelImpl : BaseViewModel<ComicReadView, ReaderRepository>(), ComicReadViewModel {
    /**
     * by lazy means lifecycleOwner is read on first use, not when the ViewModel is constructed.
     */
    private val chapter by lazy { Delivery<Bean<ChapterDetails>>(lifecycleOwner) { view?.onChapterLoaded(it) } }
    private val previous by lazy { Delivery<Bean<ChapterDetails>>(lifecycleOwner) { view?.onPrevChapterLoaded(it) } }
    private val next by lazy { Delivery<Bean<ChapterDetails>>(lifecycleOwner) { view?.onNextChapterLoaded(it) } }
    private val unlockTimes by lazy { Delivery<Bean<Int>>(lifecycleOwner) { view?.onUnlockTimesLoaded(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun getChapterDetails(work_id: String, chapter_id: String) = load(work_id, chapter_id, chapter)

    override fun loadPreviousChapter(work_id: String, chapter_id: String) = load(work_id, chapter_id, previous)

    override fun loadNextChapter(work_id: String, chapter_id: String) = load(work_id, chapter_id, next)

    override fun requestUnlockTimes(type: String, count: Int) = request(repository!!.getUnlockTimes(type, count), unlockTimes)

    /** Through AppData.chapterCache, which keeps code-200 answers; the target gets a copy, later on the main thread either way. */
    private fun load(workId: String, chapterId: String, target: Delivery<Bean<ChapterDetails>>) {
        // The cache key joins the ids with "|", so work 12 and chapter 345 give "12|345".
        val key = "$workId|$chapterId"
        // The TypeToken keeps the full generic type Bean<ChapterDetails> so JsonUtil.copy can
        // rebuild it.
        val type = object : TypeToken<Bean<ChapterDetails>>() {}
        val cached = AppData.chapterCache[key]
        if (cached != null) {
            // If the copy comes back null, nothing is posted and no request is made, so the view
            // hears nothing for this load.
            JsonUtil.copy(cached, type)?.let { Handler(Looper.getMainLooper()).post { target.onSuccess(it) } }
            return
        }
        request(repository!!.getChapterDetails(workId, chapterId), object : ResultCallback<Bean<String>> {
            override fun onSuccess(bean: Bean<String>) {
                val details = Bean<ChapterDetails>()
                details.code = bean.code
                details.msg = bean.msg
                // A null data string skips decoding and passes null to fromJson.
                details.data = JsonUtil.fromJson(bean.data?.let { TextUtil.decode(it) }, ChapterDetails::class.java)
                // Non-200 answers still reach the target but are not stored, so the next load for
                // that key asks the server again.
                if (bean.code == 200) AppData.chapterCache[key] = details
                JsonUtil.copy(details, type)?.let { target.onSuccess(it) }
            }

            // A failed request reaches no Delivery, so the view gets no callback.
            override fun onError(e: Throwable) {}
        })
    }
}
