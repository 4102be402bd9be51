/*
 * Pairs of view-model and view interfaces for the reader. A view-model method starts a request,
 * and the paired view receives the reply as a Bean. The pairs cover chapter loading, pay items,
 * payment, comments, auto-buy, user refresh, tasks, ads and vouchers. Some view callbacks, such as
 * onVipListLoaded, onSinglePayItem, onTaskLoaded and the extra string results on PayView, have no
 * matching request on their view model. AdvertisementView has no view model at all.
 */
package reader.mvvm.contract

import com.seldaro.manhua.mvvm.model.bean.*
import com.shulin.tools.bean.Bean

/**
 * Current, previous and next chapter loads each have their own callback on ComicReadView.
 * RewardAdListener calls getChapterDetails and requestUnlockTimes after a successful ad unlock.
 */
interface ComicReadViewModel {
    fun getChapterDetails(work_id: String, chapter_id: String)
    fun loadPreviousChapter(work_id: String, chapter_id: String)
    fun loadNextChapter(work_id: String, chapter_id: String)
    fun requestUnlockTimes(type: String, count: Int)
}

interface ComicReadView {
    fun onChapterLoaded(bean: Bean<ChapterDetails>)
    fun onPrevChapterLoaded(bean: Bean<ChapterDetails>)
    fun onNextChapterLoaded(bean: Bean<ChapterDetails>)
    fun onUnlockTimesLoaded(bean: Bean<Int>)
}

interface PageViewModel {
    fun getPayItems(type: String)
}

interface PageView {
    fun onPayItemsLoaded(bean: Bean<List<PayItem>>)
    fun onVipListLoaded(bean: Bean<VipListBean>)
    fun onSinglePayItem(bean: Bean<PayItem>)
}

/**
 * UnlockChapterDialog.pay calls getCheckoutCounter with the selected pay item id, or null when
 * there is none. The counters come back as a String that ReaderRepository describes as Base64 of
 * JSON.
 */
interface PayViewModel {
    fun createOrder(comicId: String?, payType: Int, payId: String)
    fun queryPayResult()
    fun getCheckoutCounter(payId: String?)
}

interface PayView {
    fun onPayOrderCreated(bean: Bean<String>)
    fun onPayResult(bean: Bean<PayResult>)
    fun onCheckoutCounter(checkoutCounter: Bean<String>)
    fun onStringResult(bean: Bean<String>)
    fun onOtherStringResult(bean: Bean<String>)
    fun onExtraStringResult(bean: Bean<String>)
}

interface CommentViewModel {
    fun postComment(comicId: String, chapterId: String, content: String)
}

interface CommentView {
    fun onCommentPosted(bean: Bean<Any>)
    fun onObjectResult(bean: Bean<Any>)
}

/**
 * setAutoBuy is answered on AutoBuyView.onUserRefreshed with the raw Bean<Any> reply.
 */
interface AutoBuyViewModel {
    fun setAutoBuy(autoBuy: String)
}

interface AutoBuyView {
    fun onUserRefreshed(bean: Bean<Any>)
}

interface UserRefreshViewModel {
    fun refreshUserInfo()
}

interface UserRefreshView {
    fun onUserInfoLoaded(bean: Bean<UserInfo>)
}

/**
 * RewardAdListener calls finishTask with "22" when a reward does not come from the unlock flow.
 */
interface FinishTaskViewModel {
    fun finishTask(taskId: String)
}

interface FinishTaskView {
    fun onTaskFinished(bean: Bean<FinishTaskBean>)
}

interface TaskViewModel {
    fun completeTask(taskId: String, type: String)
}

interface TaskView {
    fun onRewardClaimed(bean: Bean<Int>)
    fun onTaskLoaded(bean: Bean<Task>)
}

interface AdvertisementView {
    fun onAdsLoaded(bean: Bean<List<AD>>)
}

interface VoucherViewModel {
    fun inquireVoucher()
    fun getVoucherDetail(id: Int)
}

interface VoucherView {
    fun onVoucherInquired(bean: Bean<InquireVoucher>)
    fun onVoucherLoaded(bean: Bean<VoucherDetail>)
}

interface VoucherReceiverViewModel {
    fun receiveVoucher(id: Int)
}

interface VoucherReceiverView {
    fun onVoucherReceiveChecked(bean: Bean<InquireVoucher>)
}
