/*
 * View models for the reader screens, each forwarding repository calls to one view method per
 * call. Each call has its own lazily built Delivery tied to the lifecycle owner, and
 * BaseViewModel.request hands it the answer. Delivery drops errors, so a failed request calls no
 * view method. repository is dereferenced with !!, so every view model here must come from
 * ViewModelUtil.create before any request.
 */
package reader.mvvm.viewmodel

import com.seldaro.manhua.mvvm.model.bean.*
import com.shulin.tools.bean.Bean
import reader.data.AppData
import reader.mvvm.api.ReaderRepository
import reader.mvvm.contract.*
import shared.tools.core.base.BaseViewModel
import shared.tools.core.base.ViewModelState

class PageViewModelImpl : BaseViewModel<PageView, ReaderRepository>(), PageViewModel {
    /**
     * Lazy, so lifecycleOwner is read at first use, after ViewModelUtil has set it. Built earlier,
     * Delivery would get null, never observe, and the view would never hear back.
     */
    private val items by lazy { Delivery<Bean<List<PayItem>>>(lifecycleOwner) { view?.onPayItemsLoaded(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun getPayItems(type: String) = request(repository!!.getPayItems(type), items)
}

class PayViewModelImpl : BaseViewModel<PayView, ReaderRepository>(), PayViewModel {
    /**
     * Order, result and counter each have their own Delivery, so each answer type reaches its own
     * view method.
     */
    private val order by lazy { Delivery<Bean<String>>(lifecycleOwner) { view?.onPayOrderCreated(it) } }
    private val result by lazy { Delivery<Bean<PayResult>>(lifecycleOwner) { view?.onPayResult(it) } }
    private val counters by lazy { Delivery<Bean<String>>(lifecycleOwner) { view?.onCheckoutCounter(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun createOrder(comicId: String?, payType: Int, payId: String) =
        request(repository!!.createOrder(comicId, payType, payId), order)

    override fun queryPayResult() = request(repository!!.getPayResult(), result)

    override fun getCheckoutCounter(payId: String?) = request(repository!!.getCheckoutCounter(payId), counters)
}

class CommentViewModelImpl : BaseViewModel<CommentView, ReaderRepository>(), CommentViewModel {
    private val posted by lazy { Delivery<Bean<Any>>(lifecycleOwner) { view?.onCommentPosted(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun postComment(comicId: String, chapterId: String, content: String) =
        request(repository!!.postComment(comicId, chapterId, content), posted)
}

class AutoBuyViewModelImpl : BaseViewModel<AutoBuyView, ReaderRepository>(), AutoBuyViewModel {
    private val saved by lazy { Delivery<Bean<Any>>(lifecycleOwner) { view?.onUserRefreshed(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun setAutoBuy(autoBuy: String) = request(repository!!.setAutoBuy(autoBuy), saved)
}

/** Refreshes the user: a logged-out or refused answer leaves no user. */
class UserRefreshViewModelImpl : BaseViewModel<UserRefreshView, ReaderRepository>(), UserRefreshViewModel {
    /**
     * The AppData updates run before the view is told, so any reader of AppData sees the new user
     * by then.
     */
    private val user by lazy {
        Delivery<Bean<UserInfo>>(lifecycleOwner) {
            AppData.userInfo = it.data
            // Plain value assignment is allowed here because request delivers results on the main
            // thread.
            AppData.userLiveData.value = it
            view?.onUserInfoLoaded(it)
        }
    }

    override fun initLiveData(): ViewModelState? = null

    override fun refreshUserInfo() = request(repository!!.getUserInfo(), user)
}

class FinishTaskViewModelImpl : BaseViewModel<FinishTaskView, ReaderRepository>(), FinishTaskViewModel {
    private val finished by lazy { Delivery<Bean<FinishTaskBean>>(lifecycleOwner) { view?.onTaskFinished(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun finishTask(taskId: String) = request(repository!!.finishTask(taskId), finished)
}

class TaskViewModelImpl : BaseViewModel<TaskView, ReaderRepository>(), TaskViewModel {
    private val claimed by lazy { Delivery<Bean<Int>>(lifecycleOwner) { view?.onRewardClaimed(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun completeTask(taskId: String, type: String) = request(repository!!.completeTask(taskId, type), claimed)
}

/**
 * Implements no contract interface, so callers reach getAdList on this class directly.
 */
class AdvertisementViewModelImpl : BaseViewModel<AdvertisementView, ReaderRepository>() {
    private val ads by lazy { Delivery<Bean<List<AD>>>(lifecycleOwner) { view?.onAdsLoaded(it) } }

    override fun initLiveData(): ViewModelState? = null

    fun getAdList(position: String) = request(repository!!.getAdList(position), ads)
}

class VoucherViewModelImpl : BaseViewModel<VoucherView, ReaderRepository>(), VoucherViewModel {
    private val inquired by lazy { Delivery<Bean<InquireVoucher>>(lifecycleOwner) { view?.onVoucherInquired(it) } }
    /**
     * Inquiry and detail answers use separate Deliveries, so each reaches its own view method.
     */
    private val detail by lazy { Delivery<Bean<VoucherDetail>>(lifecycleOwner) { view?.onVoucherLoaded(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun inquireVoucher() = request(repository!!.inquireVoucher(), inquired)

    override fun getVoucherDetail(id: Int) = request(repository!!.getVoucherDetail(id), detail)
}

class VoucherReceiverViewModelImpl : BaseViewModel<VoucherReceiverView, ReaderRepository>(), VoucherReceiverViewModel {
    /**
     * Answers come back as InquireVoucher and go to onVoucherReceiveChecked.
     */
    private val received by lazy { Delivery<Bean<InquireVoucher>>(lifecycleOwner) { view?.onVoucherReceiveChecked(it) } }

    override fun initLiveData(): ViewModelState? = null

    override fun receiveVoucher(id: Int) = request(repository!!.receiveVoucher(id), received)
}
