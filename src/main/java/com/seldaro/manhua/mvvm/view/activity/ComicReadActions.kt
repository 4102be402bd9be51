/*
 * Click handlers and coroutine bodies for the comic reader. Each holds a ComicReadActivityV2 and
 * calls into its state and helpers: buying or unlocking chapters, first-open setup, leaving with
 * an optional follow, ad clicks and coupon clicks. Several take an integer type that picks the
 * branch, as noted on each class.
 */
package com.seldaro.manhua.mvvm.view.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.seldaro.manhua.mvvm.model.bean.AD
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail
import com.shulin.tools.bean.Bean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import reader.data.AppData
import reader.mvvm.view.activity.read.chapterApi
import reader.mvvm.view.activity.read.onAnswer
import reader.mvvm.view.dialog.UnlockChapterDialog
import tools.analytics.EventTracker
import tools.event.MessageEvent
import kotlin.coroutines.Continuation

class UnlockBuyAction(
    private val dialog: UnlockChapterDialog, private val a: ComicReadActivityV2, private val index: Int,
    private val chapter: ChapterList?
) : () -> Unit {
    override fun invoke() {
        // With no chapter, the action does nothing.
        chapter ?: return
        // Buys with points when the score covers the price. For example, a score of 50 against a
        // price of 30 buys, while a score of 20 opens payment. A null user counts as score 0, so a
        // price of 0 still buys.
        if ((a.userInfo?.score ?: 0) >= chapter.price) a.buyAndLoadChapter(chapter, index, false) else dialog.pay()
    }
}

/** 0 buy, 2 watch the ad, 4 pay; 1 and 3 only close the sheet. */
class UnlockDialogClick(private val type: Int, private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        // The sheet is dismissed before the branch runs, so whatever the branch opens appears with
        // the sheet already gone.
        a.unlockDialog?.dismiss()
        when (type) {
            0 -> a.unlockHelper.onBuy()
            2 -> a.showAdWithThrottle(1, true)
            4 -> a.unlockHelper.pay()
        }
    }
}

class BuyChapterJob(
    completion: Continuation<*>?, private val a: ComicReadActivityV2, private val bean: Bean<ChapterDetails>,
    list: MutableList<ChapterDetails.Content>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // indexOf may miss, and getOrNull then gives null. A missing chapter_id or a missing list
        // entry ends the job quietly; otherwise access is checked again with 0 as the second
        // argument.
        val index = a.chapterHelper.indexOf(bean.data?.chapter_id ?: return)
        a.checkChapterAccess(a.chapterHelper.adapter.items.getOrNull(index) ?: return, 0)
    }
}

class ReadInitJob(private val a: ComicReadActivityV2, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val key = ComicReadActivityV2::class.java.name + "mask"
        // The mask shows until the preference named by the class name plus "mask" is true; that
        // one string serves as both the file name and the key.
        if (!a.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, false)) a.binding.ivMask.visibility = View.VISIBLE
        // The config answer replaces AppData.config only when its data is non-null.
        chapterApi().getConfig().onAnswer { bean -> bean.data?.let { AppData.config = it } }
        a.pageViewModel.getPayItems("chapter")
        // canExit becomes true 30 seconds after the job starts, and only if the job is not
        // cancelled before then.
        delay(30_000)
        a.canExit = true
    }
}

/** 2 follows the comic, then leaves; 0 and 1 leave. */
class RefreshAction(private val type: Int, private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        val id = a.comic?.id
        // Any type other than 2, or a comic with no id, finishes right away.
        if (type != 2 || id == null) return a.finish()
        // Event 108 carries the comic id only on code 200; the activity finishes in either case
        // once the answer block runs.
        chapterApi().follow(id).onAnswer { bean ->
            if (bean.code == 200) EventBus.getDefault().post(MessageEvent(108, id))
            a.finish()
        }
    }
}

class AdIconClick(private val ad: AD, private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        // The click is tracked before the link is checked, so an ad with no link is still counted
        // but opens nothing.
        EventTracker.onEventV3("ReadPageClick", JSONObject().put("floatClick", ad.title))
        a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link ?: return)))
    }
}

/** 0 closes; 1 uses the voucher on the current chapter when it is locked. */
class CouponDialogAction(private val type: Int, private val a: ComicReadActivityV2, private val bean: Bean<VoucherDetail>?) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Tracks couponClose for type 0 and couponUse for any other type, with the voucher id, or
        // null when there is no bean.
        EventTracker.onEventV3("PageClick", JSONObject().put(if (type == 0) "couponClose" else "couponUse", bean?.data?.id))
        // The lock dialog opens for the current chapter and its index only when isChapterReadable
        // returns false; a readable chapter gets no further action.
        if (type == 1 && !a.isChapterReadable(a.currentChapter)) a.showLockDialog(a.currentChapter, a.currentChapterIndex)
    }
}

/** 0 closes the float; 1 uses the voucher. */
class CloseFloatAction(private val type: Int, private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        // Type 1 delegates to CouponDialogAction with no voucher bean, so the tracked id is null.
        if (type == 0) a.binding.floatCoupon.visibility = View.GONE else CouponDialogAction(1, a, null).onClick(v)
    }
}
