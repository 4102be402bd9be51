/*
 * Listeners and coroutine bodies that the reader activity attaches to its views, dialogs, ads and
 * list. They hold the activity and read or write its public state directly, such as brightness,
 * newUserFlag, taskPending and currentChapter, and call its helpers to change panels or open
 * chapters. Network replies go through onAnswer, which runs the request off the main thread and
 * hands the result back on it. Reward handling joins the ad SDK callback, the chapter API and the
 * activity's view models into one unlock path.
 */
package reader.mvvm.view.activity.read

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.msdk.api.v2.ad.RewardListener
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.seldaro.manhua.mvvm.view.utils.ShanYanUtil
import com.shulin.tools.widget.nestedscrolling.SpringLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import reader.data.AppData
import reader.mvvm.api.ComicChapter
import reader.mvvm.view.dialog.NewUserGiftDialog
import reader.mvvm.view.util.ToastUtil
import reader.mvvm.view.util.UserStatus
import reader.mvvm.view.widget.ReadRecyclerView
import tools.analytics.EventTracker
import tools.base.BaseApplication
import unnamed.DelayedChapterAction
import unnamed.applyBrightness
import kotlin.coroutines.Continuation

/**
 * Builds a new ComicChapter proxy from the application's Retrofit on each call.
 */
fun chapterApi(): ComicChapter = BaseApplication.getRetrofit().create(ComicChapter::class.java)

/**
 * block runs on the main thread, so it may touch views. Errors are only printed. The returned
 * Disposable is not kept, so the request is not cancelled when the screen closes.
 */
fun <T : Any> Observable<T>.onAnswer(block: (T) -> Unit) {
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ block(it) }, { it.printStackTrace() })
}

/**
 * Every progress change, from the user or from setProgress, stores the value on the activity,
 * saves it under "brightness" in the private "brightness" preferences, and applies it. apply()
 * writes to disk asynchronously.
 */
class BrightnessSeekListener(private val a: ComicReadActivityV2) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        a.brightness = progress
        a.getSharedPreferences("brightness", Context.MODE_PRIVATE).edit().putInt("brightness", progress).apply()
        applyBrightness(a)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class LoginDialogCancelListener(private val a: ComicReadActivityV2) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = ToastUtil.show(a, a.getString(R.string.login_hint))
}

/**
 * Dismisses the activity's login dialog before opening the login flow; a null dialog is skipped.
 */
class LoginDialogClickListener(private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        a.loginDialog?.dismiss()
        ShanYanUtil.openLogin(a)
    }
}

class NewUserCloseAction(private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) { a.newUserFlag = false }
}

class NewUserConfirmAction(private val a: ComicReadActivityV2, dialog: NewUserGiftDialog) : View.OnClickListener {
    override fun onClick(v: View) = a.showAdWithThrottle(2, false)
}

/**
 * Loads the native ad for the reading page. While the activity still wants ads but
 * UserStatus.showAds is false, it checks again every second. The loop ends when the config or user
 * info allows ads, or when showAds on the activity turns false. Only in the first case is an ad
 * loaded, kept on the activity and added to adContainer. Cancelling the scope stops the loop at
 * the next delay.
 */
class ReadAdJob(private val a: ComicReadActivityV2, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (a.showAds && !UserStatus.showAds()) delay(1000)
        if (a.showAds) GMNativeAd.load(a) { ad ->
            a.nativeAd = ad
            a.binding.adContainer.addView(ad.getExpressView())
        }
    }
}

class ReadEventListener(private val a: ComicReadActivityV2) : ReadRecyclerView.OnEventListener {
    /**
     * Both panels close first. Then the tap toggles: with the top bar visible it enters
     * fullscreen, otherwise it shows the chrome.
     */
    override fun onTap() {
        a.hideBrightnessPanel()
        a.hideProgressPanel()
        if (a.topBarVisible) a.enterFullscreen() else a.showChrome()
    }
}

/**
 * Pull-to-refresh at the top goes to the previous chapter, and load-more at the bottom goes to the
 * next, as chapterHelper reports them.
 */
class ReadRefreshLoadMoreListener(private val a: ComicReadActivityV2) : SpringLayout.OnRefreshLoadMoreListener {
    override fun onRefresh() = go(a.chapterHelper.previousChapter(), -1, R.string.none_prev)

    override fun onLoadMore() = go(a.chapterHelper.nextChapter(), 1, R.string.none_next)

    /**
     * A null neighbour shows the given none toast and stops. Otherwise checkChapterAccess decides,
     * with direction -1 or 1, whether the chapter may open, and it opens at its catalog index.
     * chapter_id must not be null here, or !! throws.
     */
    private fun go(chapter: ChapterList?, direction: Int, none: Int) {
        if (chapter == null) return ToastUtil.show(a, a.getString(none))
        if (a.checkChapterAccess(chapter, direction)) a.openChapter(chapter, a.chapterHelper.indexOf(chapter.chapter_id!!))
    }
}

class ReadScrollListener(private val a: ComicReadActivityV2) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Runs on every scroll event. NO_POSITION (-1) is skipped, and a missing layout manager
        // ends the call.
        val position = a.layoutManager?.findFirstVisibleItemPosition() ?: return
        if (position >= 0) a.showChapterAt(position, true)
    }
}

/**
 * fromUnlock is nullable and only true counts. With null or false, or with no current chapter, the
 * reward sets taskPending and finishes task "22" instead of unlocking.
 */
class RewardAdListener(private val a: ComicReadActivityV2, private val adType: Int, private val fromUnlock: Boolean?) : RewardListener {
    override fun onRewardDone() {
        EventTracker.onEventV3("adReward", JSONObject().put("type", adType))
        val chapter = a.currentChapter
        if (fromUnlock != true || chapter == null) {
            a.taskPending = true
            a.finishTaskViewModel.finishTask("22")
            return
        }
        // Unlocks the chapter on the server. A code other than 200 shows the server message and
        // changes nothing. On success the chapter object is marked bought in place, the catalog
        // redrawn, the unlock dialog closed and the unlock count requested again.
        chapterApi().unlockByAd(chapter.work_id!!, chapter.chapter_id!!).onAnswer { bean ->
            if (bean.code != 200) return@onAnswer ToastUtil.showMessage(bean.msg)
            chapter.is_buy = 1
            a.chapterHelper.adapter.notifyDataSetChanged()
            a.unlockHelper.dialog.dismiss()
            a.readViewModel.requestUnlockTimes("2", 1)
            // currentChapterIndex 0 reloads the chapter details directly. 1 runs
            // DelayedChapterAction with 1, and any other value runs it with 0.
            when (a.currentChapterIndex) {
                0 -> a.readViewModel.getChapterDetails(chapter.work_id!!, chapter.chapter_id!!)
                1 -> DelayedChapterAction(1, a).run()
                else -> DelayedChapterAction(0, a).run()
            }
        }
    }
}

/**
 * Waits two seconds, shows the VIP tip, then records it in AppData. Cancelling the scope during
 * the delay skips both.
 */
class VipTipJob(private val a: ComicReadActivityV2, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(2000)
        ToastUtil.show(a, a.getString(R.string.vip_tip))
        AppData.vipTipShown = true
    }
}
