/*
 * Runs the comic reading screen: it gets the comic and its chapter list from intent extras or from
 * network requests, then initReader sets up a vertical page list and requests the starting
 * chapter. All loaded pages sit in one ContentAdapter. onChapterLoaded replaces its contents,
 * while onPrevChapterLoaded and onNextChapterLoaded add neighbouring chapters before or after
 * them. loadedChapterIndices maps each chapter id to its first adapter position, which drives
 * seeking and prevents loading a chapter twice. Locked chapters go through checkChapterAccess to
 * login, the lock dialog or buyAndLoadChapter, and payment, voucher and event callbacks reload the
 * current chapter afterwards. As the visible chapter changes, showChapterAt saves the reading
 * position to the history table and to shared preferences.
 */
package com.seldaro.manhua.mvvm.view.activity

import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewbinding.ViewBinding

import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.seldaro.manhua.R
import com.seldaro.manhua.app.App
import com.seldaro.manhua.mvvm.model.bean.AD
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.CheckoutCounter
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.FinishTaskBean
import com.seldaro.manhua.mvvm.model.bean.InquireVoucher
import com.seldaro.manhua.mvvm.model.bean.PayItem
import com.seldaro.manhua.mvvm.model.bean.PayResult
import com.seldaro.manhua.mvvm.model.bean.Task
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.seldaro.manhua.mvvm.model.bean.VipListBean
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.seldaro.manhua.mvvm.model.bean.dto.DtoComicHistory
import com.seldaro.manhua.mvvm.model.bean.dto.DtoComicHistoryDao
import com.seldaro.manhua.mvvm.view.utils.PayUtil
import com.seldaro.manhua.mvvm.view.utils.ShanYanUtil
import com.seldaro.manhua.mvvm.viewmode.ComicDetailsViewModelImpl
import com.seldaro.manhua.mvvm.viewmode.ComicReadViewModelImpl
import com.shulin.tools.bean.Bean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import reader.data.AppData
import reader.databinding.ActivityComicReadBinding
import reader.databinding.DialogLoginBinding
import reader.databinding.DialogUnlockChapter2Binding
import reader.databinding.DialogUnlockChapterBinding
import reader.databinding.ItemChapterBinding
import reader.databinding.ToastLoaddingBinding
import reader.db.DbManager
import reader.mvvm.api.ComicChapter
import reader.mvvm.contract.AdvertisementView
import reader.mvvm.contract.AutoBuyView
import reader.mvvm.contract.AutoBuyViewModel
import reader.mvvm.contract.ComicDetailsView
import reader.mvvm.contract.ComicDetailsViewModel
import reader.mvvm.contract.ComicReadView
import reader.mvvm.contract.ComicReadViewModel
import reader.mvvm.contract.CommentView
import reader.mvvm.contract.CommentViewModel
import reader.mvvm.contract.FinishTaskView
import reader.mvvm.contract.FinishTaskViewModel
import reader.mvvm.contract.PageView
import reader.mvvm.contract.PageViewModel
import reader.mvvm.contract.PayView
import reader.mvvm.contract.PayViewModel
import reader.mvvm.contract.TaskView
import reader.mvvm.contract.TaskViewModel
import reader.mvvm.contract.UserRefreshView
import reader.mvvm.contract.UserRefreshViewModel
import reader.mvvm.contract.VoucherReceiverView
import reader.mvvm.contract.VoucherReceiverViewModel
import reader.mvvm.contract.VoucherView
import reader.mvvm.contract.VoucherViewModel
import reader.mvvm.view.activity.read.BrightnessSeekListener
import reader.mvvm.view.activity.read.LoginDialogCancelListener
import reader.mvvm.view.activity.read.LoginDialogClickListener
import reader.mvvm.view.activity.read.NewUserCloseAction
import reader.mvvm.view.activity.read.NewUserConfirmAction
import reader.mvvm.view.activity.read.ReadAdJob
import reader.mvvm.view.activity.read.ReadEventListener
import reader.mvvm.view.activity.read.ReadRefreshLoadMoreListener
import reader.mvvm.view.activity.read.ReadScrollListener
import reader.mvvm.view.activity.read.RewardAdListener
import reader.mvvm.view.activity.read.VipTipJob
import reader.mvvm.view.adapter.ContentAdapter
import reader.mvvm.view.dialog.ChapterCatalogDialog
import reader.mvvm.view.dialog.CoMemberDialog
import reader.mvvm.view.dialog.CouponDialog
import reader.mvvm.view.dialog.NewUserGiftDialog
import reader.mvvm.view.dialog.PaySuccessDialog
import reader.mvvm.view.dialog.ReadSettingDialog
import reader.mvvm.view.dialog.TipDialog
import reader.mvvm.view.dialog.UnlockChapterDialog
import reader.mvvm.view.dialog.VipComicDialog
import reader.mvvm.view.dialog.pay.PayDialog
import reader.mvvm.view.dialog.pay.PayResultCheckDialog
import reader.mvvm.view.keyboard.KeyboardStateHelper
import reader.mvvm.view.util.AdHelper
import reader.mvvm.view.util.AnimUtil
import reader.mvvm.view.util.ClickThrottle
import reader.mvvm.view.util.PayTracker
import reader.mvvm.view.util.TextUtil
import reader.mvvm.view.util.ToastRemoveListener
import reader.mvvm.view.util.ToastUtil
import reader.mvvm.view.util.UserStatus
import reader.mvvm.viewmodel.AdvertisementViewModelImpl
import reader.mvvm.viewmodel.AutoBuyViewModelImpl
import reader.mvvm.viewmodel.CommentViewModelImpl
import reader.mvvm.viewmodel.FinishTaskViewModelImpl
import reader.mvvm.viewmodel.PageViewModelImpl
import reader.mvvm.viewmodel.PayViewModelImpl
import reader.mvvm.viewmodel.TaskViewModelImpl
import reader.mvvm.viewmodel.UserRefreshViewModelImpl
import reader.mvvm.viewmodel.VoucherReceiverViewModelImpl
import reader.mvvm.viewmodel.VoucherViewModelImpl

import tools.analytics.EventTracker
import tools.base.BaseActivity
import tools.base.BaseAdapter
import tools.base.BaseApplication
import tools.base.ResponseObserver
import tools.base.ResponseReceiver
import tools.base.ViewModelUtil
import tools.dialog.BaseDialog
import tools.event.MessageEvent
import tools.share.QqAuth
import tools.util.ActivityUtil
import tools.util.JsonUtil
import tools.util.SpUtil
import tools.util.ToastHolder

import unnamed.DelayedChapterAction
import unnamed.ReadToggleClick

/**
 * The activity implements twelve view contracts and passes itself to ViewModelUtil.create for each
 * ViewModel in initView. Callbacks from those contracts that it has no use for are empty
 * overrides.
 */
class ComicReadActivityV2 : BaseActivity<ActivityComicReadBinding>(), ComicDetailsView, ComicReadView,
    PayView, CommentView, AutoBuyView, UserRefreshView, FinishTaskView, TaskView, AdvertisementView,
    PageView, VoucherView, VoucherReceiverView {

    /**
     * Last seek-bar value, a 0-based page offset inside the current chapter. onStopTrackingTouch
     * adds it to the chapter's start index in loadedChapterIndices to find the scroll target.
     */
    var seekProgress = 0
    /**
     * Page last passed to showChapterAt. preloadAdjacentChapters does nothing while it is null,
     * and sending a comment dereferences its id.
     */
    var currentContent: ChapterDetails.Content? = null
    /**
     * 0 shows the system-brightness icon and leaves the window alone. 1 shows the manual icon, and
     * initReader then applies `brightness` to the window.
     */
    var brightnessMode = 0
    /**
     * Stored brightness on the 0..255 scale of sbBrightness; initReader divides it by 255 to get
     * the window's screenBrightness.
     */
    var brightness = 0
    var nightMode = false
    var sideMenu: ReadSettingDialog? = null
    var vipComicDialog: VipComicDialog? = null
    /**
     * Set by onVoucherInquired when a voucher is being claimed, and cleared by onVoucherLoaded
     * once it opens the coupon dialog, so that dialog appears once per claim.
     */
    var couponPending = false
    var comicHistory: DtoComicHistory? = null
    /**
     * checkChapterAccess auto-buys a locked chapter only when this is nonzero and autoBuy is also
     * true.
     */
    var autoBuyMode = 0
    var currentChapter: ChapterList? = null
    var currentChapterIndex = 0
    /**
     * Gates the "collect this comic" popup. The back button and the back key show it only when
     * this is true.
     */
    var canExit = false
    /**
     * Read from the "fade" extra in onCreate; when true, the fade animations run both on entering
     * the screen and in finish().
     */
    var fadeTransition = false
    /**
     * Set from comic.free == 1 in initView; onNextChapterLoaded then offers a reward ad on every
     * second next-chapter load.
     */
    var isFreeComic = false
    /**
     * Mirrors userInfo.auto_buy == 1 and is reset to false when the user logs out. After a manual
     * purchase, it is what gets sent to the server if autoBuyChanged is set.
     */
    var autoBuy = false
    /**
     * When true, the next successful manual purchase calls setAutoBuy with the current autoBuy
     * value once and then clears this flag.
     */
    var autoBuyChanged = false
    /**
     * Set by event 103 for a new user. onResume reads and clears it; showAdWithThrottle clears it
     * too.
     */
    var newUserFlag = false
    var taskPending = false
    /**
     * Tracked by the KeyboardStateHelper listener. While true, a touch on the root layout hides
     * the soft keyboard and consumes the touch.
     */
    var commentInputVisible = false
    /**
     * Trimmed text of the last comment sent, kept so that onCommentPosted can put it back in the
     * input if posting fails.
     */
    var commentText: String? = null
    var loginDialog: BaseDialog? = null
    lateinit var payDialog: PayDialog
    var userInfo: UserInfo? = null
    var payResultCheckDialog: PayResultCheckDialog? = null
    var comicId: String? = null
    var paySuccessDialog: PaySuccessDialog? = null
    var chapterId: String? = null
    var comic: Comic? = null
    /**
     * Payment channel picked in handlePayAction. onPayOrderCreated uses it to choose the PayUtil
     * call, and onResume skips the result-check dialog when it is 19.
     */
    var payType = 0
    var chapterList: List<ChapterList>? = null
    /**
     * Set as soon as a pay option is tapped and cleared by a 200 response in onPayResult. While it
     * is set, each onResume dismisses the unlock dialog and shows the result check.
     */
    var payPending = false
    /**
     * Last chapter delivered by onChapterLoaded. Payment success, event 120 and event 110
     * re-request this chapter to refresh it after an unlock.
     */
    var chapterDetails: ChapterDetails? = null
    lateinit var autoBuyViewModel: AutoBuyViewModel
    lateinit var detailsViewModel: ComicDetailsViewModel
    lateinit var userRefreshViewModel: UserRefreshViewModel
    lateinit var readViewModel: ComicReadViewModel
    /**
     * Pulse animations on the ad-unlock sheet. They are created and started in showUnlockDialog,
     * and the pause and cancel calls elsewhere must match them.
     */
    var buyChapterAnimator: AnimatorSet? = null
    var vipAnimator: AnimatorSet? = null
    lateinit var pageViewModel: PageViewModel
    lateinit var commentViewModel: CommentViewModel
    var pendingCount = 0
    lateinit var finishTaskViewModel: FinishTaskViewModel
    lateinit var taskViewModel: TaskViewModel
    lateinit var advertisementViewModel: AdvertisementViewModelImpl
    lateinit var payViewModel: PayViewModel
    /**
     * Chooses what follows a successful payment: the co-member dialog when this is true and config
     * coMember is "1", otherwise the reward popup.
     */
    var coMemberAutoBuy = false
    lateinit var voucherViewModel: VoucherViewModel
    lateinit var voucherReceiverViewModel: VoucherReceiverViewModel
    var coMemberDialog: CoMemberDialog? = null
    var unlockDialog: BaseDialog? = null
    /**
     * Whether the page-progress panel is slid into view. onClick and hideProgressPanel check it so
     * that each animation runs only on a real state change.
     */
    var progressVisible = false
    var nativeAd: GMNativeAd? = null
    var brightnessVisible = false
    var contentAdapter: ContentAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Whether the top and bottom bars are showing. enterFullscreen and showChrome check it before
     * animating or changing FLAG_FULLSCREEN.
     */
    var topBarVisible = true
    /**
     * Lazily built catalog dialog. Its adapter's selected position is updated whenever a chapter
     * is opened or becomes visible, and previousChapter/nextChapter/indexOf are asked for
     * neighbours and positions.
     */
    val chapterHelper: ChapterCatalogDialog by lazy { ChapterCatalogDialog(activity) }

    // Chapter id -> index of the chapter's first page in the content adapter
    var loadedChapterIndices: MutableMap<String?, Int> = LinkedHashMap()
    /**
     * Lazily built lock dialog for paid chapters. Whether its dialog is showing decides what the
     * user observer and onVoucherInquired do.
     */
    val unlockHelper: UnlockChapterDialog by lazy { UnlockChapterDialog(this) }
    var nextChapterLoadCount = 1
    var firstLoad = true
    val payUtil: PayUtil by lazy { PayUtil(activity) }
    /**
     * False between onPause and onResume.
     */
    var pageResumed = true
    /**
     * Set in initView from the VIP level (isvip up to 1, or 9) and then overwritten by the user
     * observer from the ad display config.
     */
    var showAds = true
    val cachedItems: MutableList<Any> by lazy { mutableListOf<Any>() }
    /**
     * Chapter id whose history was last saved. It starts as "" so the first visible page always
     * counts as a chapter change. The observer resets it to "" when the user turns VIP, so the
     * next showChapterAt saves history and preloads again.
     */
    var lastReadChapterId: String? = ""

    /**
     * Undoes the slide done in onClick by moving the brightness panel back to translationY 0 and
     * fading it out. The flag check means the animation does not restart when the panel is already
     * hidden.
     */
    fun hideBrightnessPanel() {
        if (brightnessVisible) {
            binding.clBrightness.animate().translationY(0.0f).alpha(0.0f).start()
            brightnessVisible = false
        }
    }

    fun hideProgressPanel() {
        if (progressVisible) {
            binding.llProgress.animate().translationY(0.0f).alpha(0.0f).start()
            progressVisible = false
        }
    }

    /** Returns true when the chapter can be read right away; otherwise shows login, purchase or auto-buys. */
    fun checkChapterAccess(chapter: ChapterList, index: Int): Boolean {
        var accessible = true
        // A readable chapter skips every branch below and the method returns true; locked chapters
        // always end with false, even when a purchase has just been started.
        if (!isChapterReadable(chapter)) {
            val user = userInfo
            // Guests get a login dialog that is built once, stored in loginDialog and reused on
            // later calls.
            if (user == null) {
                if (loginDialog == null) {
                    val loginBinding = DialogLoginBinding.inflate(layoutInflater)
                    val dialog = BaseDialog(activity, loginBinding.root, Gravity.CENTER)
                    dialog.setOnCancelListener(LoginDialogCancelListener(this))
                    dialog.build()
                    loginDialog = dialog
                    loginBinding.btnLogin.setOnClickListener(LoginDialogClickListener(this))
                }
                val dialog = loginDialog
                // isShowing() is nullable and asserted here. The dialog is shown only while the
                // activity is neither finishing nor destroyed, so no window is attached to a dead
                // activity.
                if (dialog != null && !activity.isFinishing && !activity.isDestroyed && !dialog.isShowing()!!) {
                    dialog.show()
                }
            } else if (!autoBuy) {
                showLockDialog(chapter, index)
            } else if (autoBuyMode != 0) {
                if (user.score >= chapter.price) {
                    buyAndLoadChapter(chapter, index, true)
                } else {
                    showLockDialog(chapter, index)
                }
            } else {
                showLockDialog(chapter, index)
            }
            accessible = false
        }
        return accessible
    }

    /**
     * Shared throttle: ClickThrottle.lastTime is also updated by the loading hints in
     * buyAndLoadChapter, so a hint shown within 3 s also blocks an ad. For example, with lastTime
     * 10000 a call at 12500 shows nothing, while a call at 13500 shows the ad and stores 13500. A
     * lastTime of 0 lets the very first call through.
     */
    fun showAdWithThrottle(adType: Int, fromUnlock: Boolean? = false) {
        // Cleared here so that a new-user flag set earlier does not also trigger the gift path in
        // onResume after this ad.
        newUserFlag = false
        // Allow at most one ad every 3 seconds
        val currentTime = System.currentTimeMillis()
        val lastShowTime = ClickThrottle.lastTime
        var canShow = false
        if (lastShowTime == 0L) {
            ClickThrottle.lastTime = currentTime
            canShow = true
        } else {
            if (currentTime - lastShowTime > 3000L) {
                canShow = true
            }
            if (canShow) {
                ClickThrottle.lastTime = currentTime
            }
        }
        if (canShow) {
            AdHelper.showRewardAd(activity, RewardAdListener(this, adType, fromUnlock))
        }
    }

    /**
     * Switches to a chapter by replacing the page list: getChapterDetails answers in
     * onChapterLoaded, which clears loadedChapterIndices and resets the adapter. The catalog
     * dialog must already be built, because its dialog is asserted non-null. A chapter whose work
     * or chapter id is null updates the selection but is not requested.
     */
    fun openChapter(chapter: ChapterList, index: Int) {
        currentChapter = chapter
        chapterHelper.adapter.setSelectedPosition(index)
        if (chapterHelper.dialog!!.isShowing()!!) {
            chapterHelper.dialog!!.dismiss()
        }
        val workId = chapter.work_id
        if (workId != null) {
            val chapterIdValue = chapter.chapter_id
            if (chapterIdValue != null) {
                readViewModel.getChapterDetails(workId, chapterIdValue)
            }
        }
    }

    override fun onSinglePayItem(bean: Bean<PayItem>) {
    }

    /**
     * Slides each bar off screen by its own height and adds FLAG_FULLSCREEN; showChrome reverses
     * both. onClick calls it before opening any panel, so panels never overlap the bars.
     */
    fun enterFullscreen() {
        if (topBarVisible) {
            binding.topFl.animate().translationY(-binding.topFl.height.toFloat()).alpha(0.0f).start()
            binding.bottomLl.animate().translationY(binding.bottomLl.height.toFloat()).alpha(0.0f).start()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            topBarVisible = false
        }
    }

    /**
     * The coupon float and the drag ad view take turns. VIP users always get the drag view, and
     * the method returns before rebinding the coupon's handlers. For non-VIP users a non-null
     * detail swaps in the coupon, while a null detail (as the user observer passes) leaves
     * visibility as it is and only rebinds the close and icon actions.
     */
    fun showCouponFloat(detail: VoucherDetail?) {
        if (UserStatus.isVip()) {
            binding.floatCoupon.visibility = View.GONE
            binding.dragView.visibility = View.VISIBLE
            binding.floatCoupon.hide()
            return
        }
        if (detail != null) {
            binding.floatCoupon.visibility = View.VISIBLE
            binding.dragView.visibility = View.GONE
            binding.floatCoupon.show(this, detail)
        }
        binding.floatCoupon.setClickClose(CloseFloatAction(0, this))
        binding.floatCoupon.setClickIcon(CloseFloatAction(1, this))
    }

    /**
     * Called after a voucher claim: fetching the voucher's details leads to onVoucherLoaded, where
     * couponPending opens the coupon dialog.
     */
    override fun onVoucherReceiveChecked(bean: Bean<InquireVoucher>) {
        if (bean.code == 200) {
            val data = bean.data
            if (data != null) {
                val id = data.id
                if (id != null) {
                    voucherViewModel.getVoucherDetail(id.toInt())
                }
            }
        }
    }

    /**
     * Buys one chapter through a Retrofit call made here, not through a ViewModel. `type` picks
     * the follow-up after success: 1 shows a bottom hint and runs DelayedChapterAction(1) after 2
     * s, 0 reloads the chapter at once, and -1 shows a hint sliding down from the top and runs
     * DelayedChapterAction(0) after 2 s. Any other value skips straight to the shared steps.
     */
    fun buyAndLoadChapter(chapterList: ChapterList, type: Int, isAutoBuy: Boolean) {
        val context: Context = activity
        val api = BaseApplication.getRetrofit().create(ComicChapter::class.java)
        // Both ids are asserted, so a chapter without a work or chapter id throws here before any
        // request is made.
        val workId = chapterList.work_id!!
        val chapterIdValue = chapterList.chapter_id!!
        val observable = api.buyChapter(workId, chapterIdValue)
        val receiver = object : ResponseReceiver<Bean<Any>> {
            override fun onSuccess(bean: Bean<Any>) {
                if (bean.code == 200) {
                    when (type) {
                        1 -> {
                            val toastContext: Context = activity
                            val currentTime = System.currentTimeMillis()
                            val lastShowTime = ClickThrottle.lastTime
                            var canShow: Boolean
                            if (lastShowTime == 0L) {
                                ClickThrottle.lastTime = currentTime
                                canShow = true
                            } else {
                                canShow = currentTime - lastShowTime > 3000L
                                if (canShow) {
                                    ClickThrottle.lastTime = currentTime
                                }
                            }
                            if (canShow) {
                                // The escaped literal is the toast text; the `!= ""` check below
                                // guards the show call. The toast is shown only when the shared
                                // 3-second throttle allows it.
                                val message = "\u6b63\u5728\u52a0\u8f7d\u4e0b\u4e00\u8bdd"
                                val toast = Toast.makeText(toastContext, message, Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.BOTTOM, 0, 0)
                                val toastBinding = ToastLoaddingBinding.inflate(LayoutInflater.from(toastContext))
                                // The custom toast view is a full-width bar 42 dp high. For
                                // example, with density 3.0 it is 126 px tall.
                                val widthPixels = toastContext.resources.displayMetrics.widthPixels
                                val height = (42 * toastContext.resources.displayMetrics.density).toInt()
                                val params = FrameLayout.LayoutParams(widthPixels, height)
                                params.setMargins(0, 0, 0, 0)
                                toastBinding.ll.layoutParams = params
                                toast.view = toastBinding.root
                                if (message != "") {
                                    toastBinding.text.text = message
                                    toast.show()
                                }
                            }
                            // Scheduled even when the toast was throttled, so the delayed chapter
                            // action always runs 2 s after a successful purchase of type 1.
                            Handler().postDelayed(DelayedChapterAction(1, this@ComicReadActivityV2), 2000L)
                        }
                        0 -> {
                            readViewModel.getChapterDetails(chapterList.work_id!!, chapterList.chapter_id!!)
                        }
                        -1 -> {
                            val host = activity
                            val currentTime = System.currentTimeMillis()
                            val lastShowTime = ClickThrottle.lastTime
                            var canShow: Boolean
                            if (lastShowTime == 0L) {
                                ClickThrottle.lastTime = currentTime
                                canShow = true
                            } else {
                                canShow = currentTime - lastShowTime > 3000L
                                if (canShow) {
                                    ClickThrottle.lastTime = currentTime
                                }
                            }
                            val message = "\u6b63\u5728\u52a0\u8f7d\u4e0a\u4e00\u8bdd"
                            if (canShow && message != "") {
                                val toastBinding = ToastLoaddingBinding.inflate(LayoutInflater.from(host))
                                toastBinding.text.text = message
                                try {
                                    // Slide the hint in from under the status bar
                                    val group = host.window.decorView.rootView as ViewGroup
                                    // The hint view is added straight into the decor root, and
                                    // only while that root has fewer than 4 children, which keeps
                                    // repeated hints from stacking.
                                    if (group.childCount < 4) {
                                        val params = toastBinding.ll.layoutParams as FrameLayout.LayoutParams
                                        val barHeight = (42 * host.resources.displayMetrics.density).toInt()
                                        val identifier = host.resources
                                            .getIdentifier("status_bar_height", "dimen", "android")
                                        // The start offset is the bar height plus the status-bar
                                        // height. For example, 126 + 72 gives 198, so the view
                                        // starts at topMargin -198 and slides down by 198 until it
                                        // is just below the status bar. If the dimen is missing,
                                        // -1 is added instead.
                                        val offset = barHeight + (if (identifier > 0)
                                            host.resources.getDimensionPixelSize(identifier) else -1)
                                        params.topMargin = -offset
                                        group.addView(toastBinding.root)
                                        toastBinding.ll.animate().translationY(offset.toFloat())
                                            .setListener(ToastRemoveListener(toastBinding, group)).start()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // The hint is built and shown inside a try block whose exceptions are
                            // only printed. This delayed action is scheduled whatever happened to
                            // the hint.
                            Handler().postDelayed(DelayedChapterAction(0, this@ComicReadActivityV2), 2000L)
                        }
                    }
                    // isAutoBuy false means a purchase made from the lock dialog. Only that path
                    // syncs the auto-buy setting and closes the dialog.
                    if (!isAutoBuy) {
                        if (autoBuyChanged) {
                            autoBuyViewModel.setAutoBuy(if (autoBuy) "1" else "0")
                            autoBuyChanged = false
                        }
                        unlockHelper.dialog.dismiss()
                    }
                    // Marking the row as bought locally lets isChapterReadable pass it at once
                    // without fetching the list again; the catalog row is then redrawn.
                    chapterList.is_buy = 1
                    val boughtId = chapterList.chapter_id
                    if (boughtId != null) {
                        chapterHelper.adapter.notifyItemChanged(chapterHelper.indexOf(boughtId))
                    }
                    // Event 114 carries "workId/chapterId" of the bought chapter to any
                    // subscriber.
                    EventBus.getDefault()
                        .post(MessageEvent(114, chapterList.work_id + "/" + chapterList.chapter_id))
                    ToastUtil.show(activity, TextUtil.convert(getString(R.string.success), "lf"))
                } else {
                    ToastUtil.showMessage(bean.msg)
                }
            }

            // Failures, including the offline case below, end here without any message to the
            // user.
            override fun onError(e: Throwable) {
            }
        }
        // Checks connectivity before subscribing. With no active network the request is never
        // made: the receiver gets onError and event 99 is posted instead. Otherwise the request
        // runs on the io scheduler and results come back on the main thread.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo?.isAvailable == true) {
            observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(ResponseObserver(receiver))
        } else {
            receiver.onError(Throwable())
            EventBus.getDefault().post(MessageEvent(99, null))
        }
    }

    /**
     * First step of the chain used when no comic came in the extras: details, then getChapterList,
     * then onChapterListLoaded, then initReader. The list is requested with comicId from the
     * intent, not with the returned comic's id.
     */
    override fun onComicDetailLoaded(bean: Bean<Comic>) {
        if (bean.code == 200 && bean.data != null) {
            comic = bean.data
            val id = comicId
            if (id != null) {
                detailsViewModel.getChapterList(id)
            }
        }
    }

    /**
     * Task "1" reported as finished posts event 122. When taskPending is set, the follow-up task
     * "22" is completed as well.
     */
    override fun onTaskFinished(bean: Bean<FinishTaskBean>) {
        if (bean.code == 200) {
            if (bean.data?.taskId == "1") {
                EventBus.getDefault().post(MessageEvent(122, null))
            }
            if (taskPending) {
                taskViewModel.completeTask("22", "0")
            }
        }
    }

    /**
     * Caches how many ad unlocks remain under "unLockTimes"; a 200 response without data stores 0.
     * Every reader uses 5 as the default, so until the first response arrives the user is treated
     * as having 5 unlocks.
     */
    override fun onUnlockTimesLoaded(bean: Bean<Int>) {
        JsonUtil.print(bean)
        if (bean.code == 200) {
            if (bean.data != null) {
                val times = bean.data!!
                activity.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).edit()
                    .putInt("unLockTimes", times).apply()
            } else {
                activity.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).edit()
                    .putInt("unLockTimes", 0).apply()
            }
        }
    }

    /**
     * Swaps the icon only. Applying the brightness to the window happens in initReader and in the
     * listeners.
     */
    fun updateBrightnessIcon() {
        if (brightnessMode == 0) {
            binding.ivBrightnessMode.setImageResource(R.mipmap.bright_system)
        } else {
            binding.ivBrightnessMode.setImageResource(R.mipmap.bright_manual)
        }
    }

    /** Tags the pages with their chapter data and appends a copy of the last page as an ad page when enabled. */
    fun prepareContents(details: ChapterDetails): MutableList<ChapterDetails.Content>? {
        // details.content is changed in place and returned, so the caller receives the same list
        // object that the chapter details hold.
        val content = details.content
        if (content != null) {
            val size = content.size
            // Stamps every page with its chapter id, title, index and page count; showChapterAt
            // uses these for the title, the "n/count" progress and the seek-bar range.
            for (i in 0 until size) {
                val item = content[i]
                item.id = details.chapter_id
                item.title = details.title
                item.position = i
                item.count = content.size
            }
            // The ad page needs adStatus 1, ad945684964 == 1 and at least one page. A logged-in
            // user whose isvip is neither 1 nor 6 returns here without it, so only guests and
            // users with isvip 1 or 6 get the extra page.
            if (AppData.config.adStatus == 1) {
                val adDisplay = AppData.config.adDisplay
                if (adDisplay != null && adDisplay.ad945684964 == 1 && !content.isEmpty()) {
                    val user = userInfo
                    if (user != null) {
                        if (user.isvip != 1) {
                            if (user.isvip != 6) {
                                return content
                            }
                        }
                    }
                    // A deep copy is used so that setting type 1 marks only the new ad page, not
                    // the real last page. The copy keeps the last page's position and count, so a
                    // 20-page chapter shows 20/20 on both the last page and the ad page.
                    val adItem = JsonUtil.deepCopy(content[content.size - 1], ChapterDetails.Content::class.java)
                    if (adItem != null) {
                        adItem.type = 1
                    }
                    if (adItem != null) {
                        content.add(adItem)
                    }
                }
            }
            return content
        }
        return null
    }

    /**
     * A server-side user change has finished, so the user info is fetched again. The userLiveData
     * observer in initView then reacts to the new data.
     */
    override fun onUserRefreshed(bean: Bean<Any>) {
        userRefreshViewModel.refreshUserInfo()
    }

    /**
     * The night mask fades to fully opaque or fully transparent; the mode itself is read from
     * preferences in initReader.
     */
    fun updateNightIcon() {
        if (nightMode) {
            binding.ivNightMode.setImageResource(R.mipmap.night_on)
            binding.nightMask.animate().alpha(1.0f).start()
        } else {
            binding.ivNightMode.setImageResource(R.mipmap.night_off)
            binding.nightMask.animate().alpha(0.0f).start()
        }
    }

    override fun onVipListLoaded(bean: Bean<VipListBean>) {
    }

    /**
     * Called with an adapter position, which must be inside the list because items.get is not
     * range-checked. For example, a page with position 4 and count 12 shows "5/12" and sets the
     * seek bar to max 11 and progress 4.
     */
    fun showChapterAt(position: Int, preload: Boolean) {
        val content = contentAdapter?.items?.get(position)
        currentContent = content
        if (content != null) {
            binding.topTvName.text = content.title
            binding.tvProgress.text = "${content.position + 1}/${content.count}"
            binding.sbProgress.max = content.count - 1
            binding.sbProgress.progress = content.position
            val id = content.id
            if (id != null) {
                chapterHelper.adapter.setSelectedPosition(chapterHelper.indexOf(id))
            }
            // History saving and preloading run only when the visible chapter changes, so
            // scrolling within one chapter does not rewrite the database on every page.
            if (lastReadChapterId != content.id) {
                if (preload) {
                    preloadAdjacentChapters()
                }
                val history = comicHistory
                if (history != null) {
                    history.id = comic?.id
                    history.name = comic?.title
                    history.cover = comic?.getvThumb()
                    history.uid = AppData.uid.toString()
                    history.chapterId = content.id
                    history.chapterName = content.title
                    history.chapterPosition = content.position
                    history.chapterCount = content.count
                    history.updateTime = System.currentTimeMillis()
                    // insertOrReplace overwrites the single history row for this comic that
                    // initReader loaded. A missing DAO session or a database error is printed and
                    // the preference below is still written.
                    val dtoComicHistoryDao = DbManager.daoSession?.dtoComicHistoryDao
                    try {
                        dtoComicHistoryDao!!.insertOrReplace(history)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The "lastRead" preference holds "comicId/chapterId" of the chapter most
                    // recently seen.
                    val lastRead = "${comic?.id}/${content.id}"
                    activity.getSharedPreferences("lastRead", Context.MODE_PRIVATE).edit()
                        .putString("lastRead", lastRead).apply()
                }
                lastReadChapterId = content.id
            }
        }
    }

    /**
     * Inserts a previous chapter at the front. For example, with indices {B:0, C:20}, a previous
     * chapter A of 15 pages becomes {B:15, C:35, A:0}. A chapter already in the map is ignored, so
     * duplicate responses add nothing.
     */
    override fun onPrevChapterLoaded(bean: Bean<ChapterDetails>) {
        if (bean.code == 200 && bean.data != null) {
            val list = prepareContents(bean.data!!)
            if (list != null) {
                if (loadedChapterIndices[bean.data!!.chapter_id] == null) {
                    // Pages are inserted in front, so every known chapter start moves back
                    for (entry in loadedChapterIndices.entries) {
                        entry.setValue(list.size + entry.value)
                    }
                    loadedChapterIndices[bean.data!!.chapter_id!!] = 0
                    val adapter = contentAdapter
                    if (adapter != null) {
                        adapter.items.addAll(0, list)
                        adapter.notifyItemRangeInserted(0, list.size)
                        // Every item is marked changed as well as inserted, because all existing
                        // pages moved to new positions.
                        adapter.notifyItemRangeChanged(0, adapter.itemCount)
                    }
                }
            }
        }
    }

    /**
     * Needs chapterList to be non-null and non-empty, since it is asserted and indexed below, and
     * needs the ViewModels from initView. It can be reached from initView directly or from
     * onChapterListLoaded.
     */
    fun initReader() {
        val id = comic?.id
        var history: DtoComicHistory?
        try {
            // A missing DAO session throws straight into the catch, which then starts a new, empty
            // history.
            val session = DbManager.daoSession!!
            val queryBuilder = session.dtoComicHistoryDao.queryBuilder()
            val idCondition = DtoComicHistoryDao.Properties.Id.eq(id)
            val uidProperty = DtoComicHistoryDao.Properties.Uid
            // Looks for the row with this comic id whose uid is either the current user or "".
            // unique() throws when more than one row matches, and the catch then falls back to a
            // new history object.
            queryBuilder.where(idCondition, queryBuilder.or(uidProperty.eq(AppData.uid), uidProperty.eq("")))
            history = queryBuilder.build().unique()
        } catch (e: Exception) {
            e.printStackTrace()
            history = null
        }
        comicHistory = history
        if (history == null) {
            comicHistory = DtoComicHistory()
        }
        chapterHelper.setComic(comic)
        val chapters = chapterList
        if (chapters != null) {
            chapterHelper.setChapters(chapters)
        }
        // Catalog taps on chapters with status 1 require login first. Other taps go through
        // openChapter, which does no access check of its own.
        chapterHelper.adapter.onItemClickListener =
            object : BaseAdapter.OnItemClickListener<ItemChapterBinding, ChapterList> {
                override fun onItemClick(view: View, itemBinding: ItemChapterBinding, data: ChapterList, position: Int) {
                    if (data.status == 1) {
                        if (userInfo == null) {
                            ShanYanUtil.openLogin(activity)
                            return
                        }
                    }
                    openChapter(data, position)
                }
            }
        // The starting chapter comes from the chapterId extra. A missing id or a negative indexOf
        // result falls back to index 0, so an unknown id opens the first chapter.
        val startChapterId = chapterId
        var index: Int? = if (startChapterId != null) chapterHelper.indexOf(startChapterId) else null
        if (index == null) {
            index = 0
        }
        if (index < 0) {
            index = 0
        }
        chapterHelper.adapter.setSelectedPosition(index)
        contentAdapter = ContentAdapter(activity)
        layoutManager = LinearLayoutManager(activity)
        binding.crrv.layoutManager = layoutManager
        binding.crrv.adapter = contentAdapter
        binding.crrv.setEnableScale(true)
        binding.crrv.setOnEventListener(ReadEventListener(this))
        binding.crrv.addOnScrollListener(ReadScrollListener(this))
        binding.springLayout.setRefreshEnabled(true)
        binding.springLayout.setLoadMoreEnabled(true)
        binding.springLayout.setOnRefreshLoadMoreListener(ReadRefreshLoadMoreListener(this))
        // Brightness mode and value are read from their own preference files. In manual mode the
        // stored value is applied to the window at once; for example, 128 gives a screenBrightness
        // of about 0.502.
        brightnessMode = activity.getSharedPreferences("brightnessMode", Context.MODE_PRIVATE)
            .getInt("brightnessMode", 0)
        updateBrightnessIcon()
        binding.ivBrightnessMode.setOnClickListener(ReadToggleClick(0, this))
        brightness = activity.getSharedPreferences("brightness", Context.MODE_PRIVATE)
            .getInt("brightness", 0)
        if (brightnessMode == 1) {
            val readerWindow = activity.window
            val attributes = readerWindow.attributes
            attributes.screenBrightness = brightness / 255.0f
            readerWindow.attributes = attributes
        }
        binding.sbBrightness.max = 255
        binding.sbBrightness.progress = brightness
        binding.sbBrightness.setOnSeekBarChangeListener(BrightnessSeekListener(this))
        nightMode = activity.getSharedPreferences("night", Context.MODE_PRIVATE).getBoolean("night", false)
        updateNightIcon()
        binding.ivNightMode.setOnClickListener(ReadToggleClick(1, this))
        // currentChapterIndex is reset to 0 here whatever start index was chosen above;
        // showLockDialog sets the real index later.
        currentChapterIndex = 0
        val chapter = chapterList!![index]
        currentChapter = chapter
        val workId = chapter.work_id!!
        val startId = currentChapter?.chapter_id!!
        readViewModel.getChapterDetails(workId, startId)
        // "readStatus" stays true while this screen exists and is set back to false in onDestroy.
        activity.getSharedPreferences("readStatus", Context.MODE_PRIVATE).edit()
            .putBoolean("readStatus", true).apply()
    }

    /**
     * Reverses enterFullscreen: it brings both bars back to translationY 0, fades them in and
     * clears FLAG_FULLSCREEN.
     */
    fun showChrome() {
        if (!topBarVisible) {
            topBarVisible = true
            binding.topFl.animate().translationY(0.0f).alpha(1.0f).start()
            binding.bottomLl.animate().translationY(0.0f).alpha(1.0f).start()
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Requests the chapters on both sides of the catalog selection. It runs from showChapterAt on
     * a chapter change and from the user observer, so a neighbour that becomes readable after
     * login or payment gets fetched.
     */
    fun preloadAdjacentChapters() {
        if (currentContent != null) {
            val previous = chapterHelper.previousChapter()
            // A neighbour is skipped when it is locked or already in loadedChapterIndices. A
            // response can then only add chapters that are not yet in the list.
            if (previous != null && isChapterReadable(previous) && loadedChapterIndices[previous.chapter_id] == null) {
                readViewModel.loadPreviousChapter(previous.work_id!!, previous.chapter_id!!)
            }
            val next = chapterHelper.nextChapter()
            if (next != null && isChapterReadable(next) && loadedChapterIndices[next.chapter_id] == null) {
                val workId = next.work_id
                if (workId != null) {
                    val nextId = next.chapter_id
                    if (nextId != null) {
                        readViewModel.loadNextChapter(workId, nextId)
                    }
                }
            }
        }
    }

    /**
     * A null chapter and any chapter whose status is not 1 count as readable. A status-1 chapter
     * needs a logged-in user, and users with isvip up to 1 also need is_buy nonzero. For example,
     * isvip 1 with is_buy 0 gives false, and isvip 2 gives true.
     */
    fun isChapterReadable(chapter: ChapterList?): Boolean {
        var readable = true
        if (chapter != null && chapter.status == 1) {
            val user = userInfo ?: return false
            if (user.isvip <= 1 && chapter.is_buy == 0) {
                readable = false
            }
        }
        return readable
    }

    /**
     * Records the chapter and index so the user observer can show this dialog again after a login
     * or VIP change. It also asks for vouchers; the answer comes in onVoucherInquired, which only
     * acts while this dialog is showing.
     */
    @SuppressLint("SetTextI18n")
    fun showLockDialog(chapter: ChapterList?, index: Int) {
        currentChapter = chapter
        currentChapterIndex = index
        voucherViewModel.inquireVoucher()
        // The watch-ad action uses the cached unlock count, defaulting to 5. With unlocks left it
        // logs a click and shows a reward ad of type 1 marked as coming from the unlock flow; at 0
        // it opens the run-out sheet.
        unlockHelper.onWatchAd = {
            if (activity.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).getInt("unLockTimes", 5) > 0) {
                val map = linkedMapOf("whitePayPop" to "videoPlayClick")
                val json = JSONObject(map)
                JsonUtil.print(json)
                EventTracker.onEventV3("pageClick", json)
                showAdWithThrottle(1, true)
            } else {
                showUnlockDialog()
            }
        }
        unlockHelper.onBuy = UnlockBuyAction(unlockHelper, this, index, chapter)
        unlockHelper.position = index
        unlockHelper.chapter = chapter
        unlockHelper.show()
        val map = LinkedHashMap<String, String>()
        map["readPageShow"] = "lock_vip_pop"
        val json = JSONObject(map)
        JsonUtil.print(json)
        EventTracker.onEventV3("PageShow", json)
    }

    /**
     * Offers to add the comic to the collection before leaving. It is opened from the back button
     * and the back key when the comic is not followed and canExit is true.
     */
    fun showCollectPopup() {
        val dialog = TipDialog(activity, "")
        val title = TextUtil.convert(getString(R.string.hint), "lf")
        dialog.binding.title.text = title
        val rightText = TextUtil.convert(getString(R.string.collect_comic_hint), "lf")
        dialog.binding.tvRight.text = rightText
        val leftText = TextUtil.convert(getString(R.string.collect_comic), "lf")
        dialog.binding.tvLeft.text = leftText
        dialog.binding.tipGroup.visibility = View.VISIBLE
        dialog.onRightClick = RefreshAction(0, this)
        dialog.onTipsClick = RefreshAction(1, this)
        dialog.setOnLeftClick(RefreshAction(2, this))
        dialog.show("collectPopShow", comicId)
    }

    /**
     * Routes the server's order string by payType: 2 goes to payByWechat, 5 and 7 to
     * payByWechatH5, 19 to payByWeb, and any other value to payByAlipay. The tag passed to
     * payByWeb is the same string that the 110 branch of onEvent checks.
     */
    override fun onPayOrderCreated(bean: Bean<String>) {
        if (bean.code == 200) {
            val data = bean.data
            if (data != null) {
                val type = payType
                if (type != 2) {
                    if (type != 5 && type != 7) {
                        if (type != 19) {
                            payUtil.payByAlipay(data)
                        } else {
                            payUtil.payByWeb(data, "readPay")
                        }
                    } else {
                        payUtil.payByWechatH5(data)
                    }
                } else {
                    payUtil.payByWechat(data)
                }
            }
        } else {
            ToastUtil.showMessage(bean.msg)
        }
    }

    /**
     * Builds the co-member dialog once and reuses it. Its refresh action reloads the user info, so
     * the userLiveData observer picks up the new membership.
     */
    fun showCoMemberDialog() {
        if (coMemberDialog == null) {
            coMemberDialog = CoMemberDialog(activity)
        }
        val dialog = coMemberDialog
        if (dialog != null) {
            dialog.onRefresh = {
                userRefreshViewModel.refreshUserInfo()
            }
        }
        coMemberDialog?.show()
    }

    /**
     * On failure the text cleared by the send button goes back into the input, with the cursor at
     * its end. commentText is always set before postComment is called.
     */
    override fun onCommentPosted(bean: Bean<Any>) {
        if (bean.code == 200) {
            ToastUtil.show(activity, TextUtil.convert(getString(R.string.send_success), "lf"))
        } else {
            binding.etComment.setText(commentText)
            binding.etComment.setSelection(commentText!!.length)
            ToastUtil.showMessage(bean.msg)
        }
    }

    /**
     * Built once with the comic id as a string. For non-VIP users it shows the dialog when the
     * loaded chapter has vipComic == 1; for VIP users it dismisses it. It runs after every chapter
     * response and on every user change.
     */
    fun updateVipComicDialog() {
        if (vipComicDialog == null) {
            vipComicDialog = VipComicDialog(activity, comicId.toString())
        }
        if (!UserStatus.isVip()) {
            val details = chapterDetails
            if (details != null && details.vipComic == 1) {
                val dialog = vipComicDialog
                if (dialog != null) {
                    val showing = dialog.dialog?.isShowing()
                    if (!showing!!) {
                        dialog.dialog?.show()
                    }
                }
            }
        } else {
            vipComicDialog?.dialog?.dismiss()
        }
    }

    /**
     * A 200 response replaces the whole page list. The index map is reset so that this chapter
     * alone starts at 0, and earlier neighbours are dropped.
     */
    override fun onChapterLoaded(bean: Bean<ChapterDetails>) {
        if (bean.code == 200 && bean.data != null) {
            chapterDetails = bean.data
            val list = prepareContents(bean.data!!)
            if (list != null) {
                loadedChapterIndices.clear()
                loadedChapterIndices[bean.data?.chapter_id!!] = 0
                contentAdapter?.setData(list)
                val history = comicHistory
                // Resumes from history only when it points to this chapter. For example, history
                // chapter "c9" at position 7 scrolls to page 7 when c9 loads, while loading c10
                // starts at 0; positions outside the list are ignored.
                val startPosition = if (history != null) {
                    if (history.chapterId.equals(bean.data?.chapter_id)) {
                        comicHistory?.chapterPosition!!
                    } else {
                        0
                    }
                } else {
                    0
                }
                if (startPosition >= 0 && startPosition < list.size) {
                    layoutManager?.scrollToPosition(startPosition)
                }
                // The header and history are refreshed from adapter position 0, with neighbour
                // preloading allowed; later positions come from the scroll listener.
                showChapterAt(0, true)
            }
        } else if (bean.code == 301 && bean.data != null) {
            // A 301 response also carries chapter data. Its pages are shown from the top without
            // preloading. When vipComic is 0, guests are sent to login and logged-in users start
            // BuyChapterJob.
            chapterDetails = bean.data
            val list = prepareContents(bean.data!!)
            if (list != null) {
                loadedChapterIndices.clear()
                loadedChapterIndices[bean.data!!.chapter_id!!] = 0
                contentAdapter?.setData(list)
                layoutManager?.scrollToPosition(0)
                showChapterAt(0, false)
                if (bean.data!!.vipComic == 0) {
                    if (userInfo == null) {
                        ShanYanUtil.openLogin(activity)
                    } else {
                        lifecycleScope.launch(block = BuyChapterJob(null, this, bean, list))
                    }
                }
            }
        }
        // Runs for every response, including failures, so the VIP dialog always follows the latest
        // chapterDetails and user state.
        updateVipComicDialog()
    }

    /**
     * Appends a following chapter at the end. Its start index is the item count before the append;
     * for example, with 35 items the new chapter starts at 35 and the seek bar jumps relative to
     * that.
     */
    override fun onNextChapterLoaded(bean: Bean<ChapterDetails>) {
        if (bean.code == 200 && bean.data != null) {
            val list = prepareContents(bean.data!!)
            if (list != null) {
                val adapter = contentAdapter
                if (adapter != null) {
                    // Nothing is appended into an empty adapter, and a chapter already in the map
                    // is skipped, but the counters and ads below still run for every 200 response.
                    if (adapter.itemCount > 0) {
                        if (loadedChapterIndices[bean.data!!.chapter_id] == null) {
                            loadedChapterIndices[bean.data!!.chapter_id!!] = contentAdapter!!.itemCount
                            contentAdapter!!.addData(list)
                        }
                    }
                }
            }
            if (UserStatus.showAds()) {
                val currentComic = comic
                if (currentComic != null && currentComic.free == 0) {
                    val data = bean.data
                    // nextChapterLoadCount starts at 1 and is read before the increment. The interstitial
                    // therefore fires on the 5th, 10th and later next-chapter loads, and only for
                    // non-free comics and chapters with status 0.
                    if (data != null && data.status == 0 && nextChapterLoadCount % 5 == 0) {
                        AdHelper.showInterstitial(activity, null)
                    }
                }
                // Free comics get a throttled reward ad of type 3 when the count, read before the
                // increment, is even (2, 4, 6 and so on).
                if (isFreeComic && nextChapterLoadCount % 2 == 0) {
                    showAdWithThrottle(3, false)
                }
            }
            // Incremented after the checks above. The tracking event therefore fires on the first
            // next-chapter load for non-VIP users (count reaches 2) and on the second for VIP
            // users (count reaches 3).
            nextChapterLoadCount++
            if (UserStatus.isVip()) {
                if (nextChapterLoadCount == 3) {
                    val map = linkedMapOf<String, String?>("requestSecond" to comicId)
                    map["userVip"] = AppData.userInfo?.isvip.toString()
                    val json = JSONObject(map)
                    JsonUtil.print(json)
                    EventTracker.onEventV3("ReadPageClick", json)
                }
            } else if (nextChapterLoadCount == 2) {
                val map = linkedMapOf<String, String?>("requestSecond" to comicId)
                map["userVip"] = AppData.userInfo?.isvip.toString()
                val json = JSONObject(map)
                JsonUtil.print(json)
                EventTracker.onEventV3("ReadPageClick", json)
            }
        }
    }

    /**
     * Shown after a successful payment when the co-member dialog does not apply. The dialog is
     * reused, and closing it refreshes the user so the observer can dismiss the lock dialog and
     * redraw the catalog.
     */
    fun showRewardPopup() {
        if (paySuccessDialog == null) {
            paySuccessDialog = PaySuccessDialog(activity, 0)
        }
        val dialog = paySuccessDialog!!
        dialog.callback = object : PaySuccessDialog.Callback {
            override fun onClose() {
                userRefreshViewModel.refreshUserInfo()
            }
        }
        dialog.show()
    }

    /**
     * Picks one of two bottom sheets from the cached unlock count, defaulting to 5. With unlocks
     * left it shows the ad-unlock sheet with the count and pulsing buttons; at 0 it shows the
     * run-out sheet that offers VIP.
     */
    fun showUnlockDialog() {
        val times = activity.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).getInt("unLockTimes", 5)
        // Old animators are cancelled and the old sheet dismissed first, so only one sheet and one
        // pair of pulses exist at a time.
        buyChapterAnimator?.cancel()
        vipAnimator?.cancel()
        buyChapterAnimator = null
        vipAnimator = null
        unlockDialog?.dismiss()
        val unlockBinding: ViewBinding
        val source: String
        if (times > 0) {
            val adBinding = DialogUnlockChapterBinding.inflate(layoutInflater)
            unlockBinding = adBinding
            adBinding.tvBuyChapter.setOnClickListener(UnlockDialogClick(0, this))
            adBinding.ivClose.setOnClickListener(UnlockDialogClick(1, this))
            // These pulse animators are paused in onPause, restarted in onResume and cancelled in
            // onDestroy or by the next sheet.
            buyChapterAnimator = AnimUtil.pulse(adBinding.tvBuyChapter, 1.2f)
            vipAnimator = AnimUtil.pulse(adBinding.tvVip, 1.2f)
            buyChapterAnimator?.start()
            vipAnimator?.start()
            // The trailing space is part of the text put into numberOfTimes.
            adBinding.numberOfTimes.text = "$times "
            adBinding.tvContent.text = TextUtil.convert(getString(R.string.unlock_ad_content), "lf")
            adBinding.tvTitleTip.text = TextUtil.convert(getString(R.string.unlock_ad_title), "lf")
            adBinding.watchAd.text = TextUtil.convert(getString(R.string.unlock_watch_ad), "lf")
            adBinding.watchAd.setOnClickListener(UnlockDialogClick(2, this))
            source = "adUnlock"
        } else {
            val runOutBinding = DialogUnlockChapter2Binding.inflate(layoutInflater)
            unlockBinding = runOutBinding
            runOutBinding.ivClose.setOnClickListener(UnlockDialogClick(3, this))
            runOutBinding.tvContent.text = TextUtil.convert(getString(R.string.unlock_run_out_content), "lf")
            runOutBinding.tvTitleTip.text = TextUtil.convert(getString(R.string.unlock_run_out_title), "lf")
            runOutBinding.ivTop.setImageResource(R.mipmap.run_out)
            runOutBinding.tvOpenVip.setOnClickListener(UnlockDialogClick(4, this))
            source = "runOut"
        }
        // A new dialog is built on every call and replaces the previous one, dismissed above.
        val dialog = BaseDialog(activity, unlockBinding.root, Gravity.BOTTOM)
        dialog.setCancelable(true, false)
        // Cancelling dismisses whatever unlockDialog refers to at that moment, which is this
        // dialog once it is assigned below.
        dialog.setOnCancelListener(DialogInterface.OnCancelListener {
            unlockDialog?.dismiss()
        })
        dialog.autoDismiss = false
        dialog.build()
        unlockDialog = dialog
        // The show event is logged with "adUnlock" or "runOut" depending on which sheet was built.
        val showing = dialog.isShowing()
        if (!showing!!) {
            val map = linkedMapOf("readPageShow" to source)
            val json = JSONObject(map)
            JsonUtil.print(json)
            EventTracker.onEventV3("PageShow", json)
            unlockDialog?.show()
        }
    }

    /**
     * Every 200 response refreshes both the floating coupon and the lock dialog's voucher, and
     * event 136 passes the detail to other screens.
     */
    override fun onVoucherLoaded(bean: Bean<VoucherDetail>) {
        if (bean.code == 200) {
            showCouponFloat(bean.data)
            EventBus.getDefault().post(MessageEvent(136, bean.data))
            unlockHelper.voucher = bean.data
            unlockHelper.refreshVoucher()
            if (couponPending) {
                val couponDialog = CouponDialog(activity, bean.data)
                // The flag is cleared before the dialog is built, so a later voucher load does not
                // open the coupon dialog again.
                couponPending = false
                couponDialog.closeClick = CouponDialogAction(0, this, bean)
                couponDialog.onBtClick = CouponDialogAction(1, this, bean)
                val baseDialog = couponDialog.dialog
                if (!baseDialog.isShowing()!!) {
                    baseDialog.show()
                    val map = LinkedHashMap<String, String>()
                    map["couponShow"] = "newCouponYD"
                    val json = JSONObject(map)
                    JsonUtil.print(json)
                    EventTracker.onEventV3("PageShow", json)
                }
            }
        }
    }

    /**
     * The exit transition is set after super.finish(), the same fade pair that onCreate uses for
     * entry.
     */
    override fun finish() {
        super.finish()
        if (fadeTransition) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_fix)
        }
    }

    /**
     * Answer to getAdList("17") from initView. Only the first ad is used; it sets the drag view's
     * icon and click action, and closing it logs an event and hides the view.
     */
    override fun onAdsLoaded(bean: Bean<List<AD>>) {
        if (bean.code == 200) {
            val data = bean.data
            if (data != null && !data.isEmpty()) {
                val ads = bean.data
                if (ads != null) {
                    val ad = ads[0]
                    val icon = ad.icon
                    if (icon != null) {
                        binding.dragView.setImageResource(icon)
                    }
                    binding.dragView.setCloseImageRes(R.mipmap.float_close)
                    binding.dragView.setClickIcon(AdIconClick(ad, this))
                    binding.dragView.setClickClose {
                        val map = linkedMapOf<String, String?>("floatClose" to comicId)
                        map["userVip"] = AppData.userInfo?.isvip.toString()
                        val json = JSONObject(map)
                        JsonUtil.print(json)
                        EventTracker.onEventV3("ReadPageClick", json)
                        binding.dragView.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Refreshes the user so the new balance reaches the observer, then shows a toast with an icon.
     */
    override fun onRewardClaimed(bean: Bean<Int>) {
        if (bean.code == 200) {
            userRefreshViewModel.refreshUserInfo()
            ToastUtil.showWithIcon(
                activity,
                R.mipmap.reward,
                TextUtil.convert(getString(R.string.claim_reward_success), "lf")
            )
        }
    }

    /**
     * Answer to the query started from the result-check dialog. Any 200 response clears
     * payPending, so onResume stops reopening the check.
     */
    override fun onPayResult(bean: Bean<PayResult>) {
        if (bean.code == 200) {
            payPending = false
            val data = bean.data
            // orderStatus 1 means the order succeeded: the current chapter is fetched again,
            // vouchers are queried again, and errors from the tracking call are only logged.
            if (data != null && data.orderStatus == 1) {
                val details = chapterDetails
                if (details != null && comicId != null && details.chapter_id != null) {
                    readViewModel.getChapterDetails(comicId!!, details.chapter_id!!)
                }
                voucherViewModel.inquireVoucher()
                try {
                    PayTracker.trackPaySuccess(unlockHelper.getPayItem(), "buyChapterDialog", comicId, payType.toString())
                } catch (e: Exception) {
                    JsonUtil.print(e)
                }
                // Same choice as the 110 branch of onEvent: the co-member dialog when it is
                // enabled in config and coMemberAutoBuy is set, otherwise the reward popup.
                if (AppData.config.coMember == "1" && coMemberAutoBuy) {
                    showCoMemberDialog()
                } else {
                    showRewardPopup()
                }
            }
        }
    }

    /**
     * Only these three request codes go to QqAuth with the app-wide login listener; every result
     * still reaches super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 11101 || requestCode == 10103 || requestCode == 10104) {
            QqAuth.onActivityResultData(requestCode, resultCode, data, App.loginListener)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Panel buttons do nothing until chapterList has loaded. Each one hides the bars first through
     * enterFullscreen, so a panel and the bars are never animated at the same time.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_read_gestures -> {
                if (chapterList != null) {
                    enterFullscreen()
                    if (!brightnessVisible) {
                        brightnessVisible = true
                        // The panel slides up by its own height; hideBrightnessPanel moves it back
                        // to 0.
                        binding.clBrightness.animate().translationY(-binding.clBrightness.height.toFloat())
                            .alpha(1.0f).start()
                    }
                }
            }

            R.id.iv_read_dir -> {
                if (chapterList != null) {
                    enterFullscreen()
                    chapterHelper.show()
                }
            }

            R.id.iv_read_report -> {
                ToastUtil.show(activity, TextUtil.convert(getString(R.string.report), "lf"))
            }

            R.id.tv_read_progress -> {
                if (chapterList != null) {
                    enterFullscreen()
                    if (!progressVisible) {
                        progressVisible = true
                        binding.llProgress.animate().translationY(-binding.llProgress.height.toFloat())
                            .alpha(1.0f).start()
                    }
                }
            }

            // Previous and next are resolved by the catalog from its current selection and opened
            // through openChapter, which reloads the whole list and skips checkChapterAccess.
            R.id.tv_read_prev -> {
                val prevChapter = chapterHelper.previousChapter()
                if (prevChapter != null) {
                    val prevChapterId = prevChapter.chapter_id
                    if (prevChapterId != null) {
                        openChapter(prevChapter, chapterHelper.indexOf(prevChapterId))
                    }
                } else {
                    ToastUtil.show(activity, TextUtil.convert(getString(R.string.none_prev), "lf"))
                }
            }

            R.id.tv_read_next -> {
                val nextChapter = chapterHelper.nextChapter()
                if (nextChapter != null) {
                    val nextChapterId = nextChapter.chapter_id
                    if (nextChapterId != null) {
                        openChapter(nextChapter, chapterHelper.indexOf(nextChapterId))
                    }
                } else {
                    ToastUtil.show(activity, TextUtil.convert(getString(R.string.none_next), "lf"))
                }
            }

            R.id.iv_read_comic_details -> {
                val bundle = Bundle()
                bundle.putString("id", comicId)
                ActivityUtil.startActivity(ComicDetailsActivity::class.java, bundle)
            }

            R.id.rl_read_mask -> {
                binding.ivMask.visibility = View.GONE
                // The preference key and the file name are both the class name plus "mask".
                val key = ComicReadActivityV2::class.java.name + "mask"
                activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
                if (chapterList != null) {
                    enterFullscreen()
                }
            }

            R.id.iv_read_setting -> {
                if (chapterList != null) {
                    enterFullscreen()
                    val menu = sideMenu
                    if (menu != null) {
                        menu.dialog.show()
                    }
                }
            }

            R.id.iv_read_back -> {
                val currentComic = comic
                // The collect popup needs a logged-in user, a loaded comic that is not followed,
                // and canExit; in every other case the screen just finishes.
                if (userInfo != null && currentComic != null && currentComic.isFollow == 0 && canExit) {
                    showCollectPopup()
                } else {
                    finish()
                }
            }

            // Guests are sent to login. Logged-in users get focus and the soft keyboard, and
            // KeyboardStateHelper then slides the comment bar in.
            R.id.tv_read_comment -> {
                if (userInfo != null) {
                    val input = binding.etComment
                    val manager = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    input.requestFocus()
                    manager.showSoftInput(input, 0)
                } else {
                    ShanYanUtil.openLogin(activity)
                }
            }

            R.id.tv_read_comment_send -> {
                // Text is trimmed first, so text made only of spaces counts as empty and shows the
                // no-input toast.
                val text = binding.etComment.text.toString().trim()
                commentText = text
                if (text.length > 0) {
                    // comicId and the visible page's id are asserted, so a comment can only be
                    // sent once a page has been shown.
                    commentViewModel.postComment(comicId!!, currentContent!!.id!!, commentText!!)
                    binding.etComment.setText("")
                    val input = binding.etComment
                    val manager = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (manager.isActive) {
                        manager.hideSoftInputFromWindow(input.windowToken, 0)
                    }
                } else {
                    ToastUtil.showMessage(TextUtil.convert(getString(R.string.no_input), "lf"))
                }
            }
        }
    }

    /**
     * The "fade" extra is read before super.onCreate so that the entry transition is set before
     * the activity's content is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val extras = intent.extras
        if (extras != null) {
            fadeTransition = extras.getBoolean("fade")
        }
        if (fadeTransition) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_fix)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Stops the sheet animators, releases the native ad, posts event 102 and sets "readStatus"
     * back to false to match initReader.
     */
    override fun onDestroy() {
        super.onDestroy()
        buyChapterAnimator?.cancel()
        vipAnimator?.cancel()
        nativeAd?.destroy()
        nativeAd = null
        EventBus.getDefault().post(MessageEvent(102, null))
        activity.getSharedPreferences("readStatus", Context.MODE_PRIVATE).edit()
            .putBoolean("readStatus", false).apply()
    }

    /**
     * Runs on the main thread, so every branch can touch views and ViewModels directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent<Any>) {
        when (event.code) {
            // Event 103 reloads the user and the unlock count, and marks new users so onResume can
            // prepare the gift dialog.
            103 -> {
                userRefreshViewModel.refreshUserInfo()
                readViewModel.requestUnlockTimes("2", 1)
                val user = AppData.userInfo
                // The flag is read and cleared in onResume, and cleared by showAdWithThrottle.
                if (user != null && user.isNewUser == 1) {
                    newUserFlag = true
                }
            }

            // Event 120 fetches the current chapter again so that unlocked pages replace the
            // locked ones.
            120 -> {
                val details = chapterDetails
                if (details != null && comicId != null && details.chapter_id != null) {
                    readViewModel.getChapterDetails(comicId!!, details.chapter_id!!)
                }
            }

            131 -> {
                userRefreshViewModel.refreshUserInfo()
            }

            // Events 108 and 109 set the follow flag to 1 and 0. Their data must be a String comic
            // id, and ids of other comics are ignored.
            108 -> {
                val id = event.data as String
                if (id == comic?.id) {
                    comic?.isFollow = 1
                }
            }

            109 -> {
                val id = event.data as String
                if (id == comic?.id) {
                    comic?.isFollow = 0
                }
            }

            // Event 110 with "readPay" runs the same success steps as onPayResult, apart from
            // clearing payPending and querying vouchers again.
            110 -> {
                if (event.data == "readPay") {
                    val details = chapterDetails
                    if (details != null && comicId != null && details.chapter_id != null) {
                        readViewModel.getChapterDetails(comicId!!, details.chapter_id!!)
                    }
                    PayTracker.trackPaySuccess(unlockHelper.getPayItem(), "buyChapterDialog", comicId, payType.toString())
                    if (AppData.config.coMember == "1" && coMemberAutoBuy) {
                        showCoMemberDialog()
                    } else {
                        showRewardPopup()
                    }
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first back press (repeatCount 0) from a logged-in user is intercepted. When the
        // collect popup opens, the key is consumed and the screen stays.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 && userInfo != null) {
            val currentComic = comic
            if (currentComic != null) {
                if (currentComic.isFollow == 0 && canExit) {
                    showCollectPopup()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Pausing the pulse animators keeps them from running while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        pageResumed = false
        buyChapterAnimator?.pause()
        vipAnimator?.pause()
    }

    override fun onResume() {
        super.onResume()
        pageResumed = true
        // Returning with a payment pending closes the lock dialog and offers the result check,
        // except for type 19, whose result arrives as event 110.
        if (payPending) {
            unlockHelper.dialog.dismiss()
            if (payType != 19) {
                payResultCheckDialog?.show()
            }
        }
        // The flag is cleared at once so the gift dialog is set up only once per flag.
        if (newUserFlag) {
            newUserFlag = false
            val giftDialog = NewUserGiftDialog(activity)
            giftDialog.onConfirm = NewUserConfirmAction(this, giftDialog)
            giftDialog.onClose = NewUserCloseAction(this)
        }
        // start() replays the pulse from the beginning rather than continuing from where onPause
        // stopped it.
        buyChapterAnimator?.start()
        vipAnimator?.start()
    }

    /**
     * A list whose first item id is "VIP_weeks_card" goes to weekCardPayItems, and any other
     * non-empty list replaces payItems; empty or failed responses change nothing.
     */
    override fun onPayItemsLoaded(bean: Bean<List<PayItem>>) {
        if (bean.code == 200) {
            val data = bean.data
            if (data != null && !data.isEmpty()) {
                if (data[0].id == "VIP_weeks_card") {
                    AppData.weekCardPayItems = data
                } else {
                    AppData.payItems = data
                }
            }
        }
    }

    override fun initView() {
        val topBar = binding.topFl
        // The top bar gets padding equal to the status-bar height so it sits below the status bar.
        val identifier = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (identifier > 0) activity.resources.getDimensionPixelSize(identifier) else -1
        topBar.setPadding(0, statusBarHeight, 0, 0)
        setStatusBarDarkFont(true)
        ActivityUtil.addActivity(this)
        // The chapter cache is replaced with a new empty map each time this screen is created.
        AppData.chapterCache = HashMap()
        userInfo = AppData.userInfo
        // Runs on every user change, including the first value delivered after observe. It updates
        // userInfo, rebinds the coupon float and preloads neighbours that may have just become
        // readable.
        AppData.userLiveData.observe(this, Observer<Bean<UserInfo>> { bean ->
            userInfo = bean.data
            showCouponFloat(null)
            preloadAdjacentChapters()
            if (userInfo == null) {
                autoBuy = false
                val map = hashMapOf<String, Any?>("comicsId" to comicId, "userId" to "Unknow")
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
                map["time"] = time
            } else {
                // If the lock dialog is open, a user who is now VIP gets it dismissed and
                // lastReadChapterId reset so history is written again. Other users see it rebuilt
                // for the same chapter with fresh data.
                if (unlockHelper.dialog.isShowing()!!) {
                    if (UserStatus.isVip()) {
                        lastReadChapterId = ""
                        unlockHelper.dialog.dismiss()
                    } else {
                        showLockDialog(currentChapter, currentChapterIndex)
                    }
                }
                updateVipComicDialog()
                autoBuy = userInfo!!.auto_buy == 1
                if (UserStatus.isVip()) {
                    val userId = userInfo!!.id
                    val currentComicId = comicId
                    val vipLevel = userInfo!!.isvip
                    val map = hashMapOf<String, Any?>("comicsId" to currentComicId, "userId" to userId)
                    map["VipLevel"] = vipLevel
                    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
                    map["time"] = time
                } else {
                    val userId = userInfo!!.id
                    val map = hashMapOf<String, Any?>("comicsId" to comicId, "userId" to (userId ?: "Unknow"))
                    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
                    map["time"] = time
                }
            }
            chapterHelper.adapter.notifyDataSetChanged()
            // With ads enabled, logged-in users with isvip above 1 have the ad container cleared
            // and the observer returns, except for isvip 6 and 9; for example, 2 clears it while 6
            // continues.
            if (AppData.config.adStatus == 1) {
                val user = userInfo
                if (user != null) {
                    if (user.isvip > 1) {
                        if (user.isvip != 6) {
                            if (user.isvip != 9) {
                                binding.adContainer.removeAllViews()
                                return@Observer
                            }
                        }
                    }
                }
                // This runs only while lyAd has no children: ad945684934 == 1 keeps showAds true,
                // and anything else turns ads off and clears the container.
                if (binding.lyAd.childCount == 0) {
                    if (AppData.config.adStatus == 1) {
                        val adDisplay = AppData.config.adDisplay!!
                        if (adDisplay.ad945684934 == 1) {
                            showAds = true
                            return@Observer
                        }
                    }
                    showAds = false
                    binding.adContainer.removeAllViews()
                }
            }
        })
        val extras = intent.extras
        if (extras != null) {
            comicId = extras.getString("comicId")
            chapterId = extras.getString("chapterId")
            val comicJson = extras.getString("comic")
            if (comicJson != null) {
                comic = JsonUtil.fromJson(comicJson, object : TypeToken<Comic>() {})
            }
            // The pending chapter list is used once and then cleared, so a later reading screen
            // does not pick up a stale list.
            val pendingChapters = AppData.pendingChapterList
            if (pendingChapters != null) {
                chapterList = pendingChapters
                AppData.pendingChapterList = null
            }
        }
        // Dialogs and all ViewModels are created here, before any request below can call back into
        // this activity.
        payDialog = PayDialog(activity)
        payResultCheckDialog = PayResultCheckDialog(activity)
        detailsViewModel = ViewModelUtil.create(this, ComicDetailsViewModelImpl::class.java)
        readViewModel = ViewModelUtil.create(this, ComicReadViewModelImpl::class.java)
        pageViewModel = ViewModelUtil.create(this, PageViewModelImpl::class.java)
        commentViewModel = ViewModelUtil.create(this, CommentViewModelImpl::class.java)
        autoBuyViewModel = ViewModelUtil.create(this, AutoBuyViewModelImpl::class.java)
        userRefreshViewModel = ViewModelUtil.create(this, UserRefreshViewModelImpl::class.java)
        finishTaskViewModel = ViewModelUtil.create(this, FinishTaskViewModelImpl::class.java)
        taskViewModel = ViewModelUtil.create(this, TaskViewModelImpl::class.java)
        advertisementViewModel = ViewModelUtil.create(this, AdvertisementViewModelImpl::class.java)
        payViewModel = ViewModelUtil.create(this, PayViewModelImpl::class.java)
        voucherViewModel = ViewModelUtil.create(this, VoucherViewModelImpl::class.java)
        voucherReceiverViewModel = ViewModelUtil.create(this, VoucherReceiverViewModelImpl::class.java)
        lifecycleScope.launch(block = ReadInitJob(this, null))
        voucherViewModel.inquireVoucher()
        advertisementViewModel.getAdList("17")
        // There are three ways in: with no comic, details are loaded, then the list, then
        // initReader. With a comic but no list, only the list is loaded. With both, the unlock
        // count is requested and initReader runs at once.
        if (comic == null) {
            binding.ivDetails.visibility = View.VISIBLE
            val id = comicId
            if (id != null) {
                detailsViewModel.getComicDetails(id)
            }
        } else if (chapterList == null) {
            binding.ivDetails.visibility = View.VISIBLE
            val currentComic = comic
            if (currentComic != null) {
                val id = currentComic.id
                if (id != null) {
                    detailsViewModel.getChapterList(id)
                }
            }
        } else {
            binding.ivDetails.visibility = View.GONE
            readViewModel.requestUnlockTimes("2", 1)
            initReader()
        }
        // For logged-in users, the cached task list is checked, and task "1" is reported as
        // finished while it is still marked incomplete.
        if (AppData.userInfo != null) {
            val tasks: List<Task.Item>? =
                SpUtil.getList(activity, "taskList", object : TypeToken<List<Task.Item>>() {})
            if (tasks != null) {
                val size = tasks.size
                for (i in 0 until size) {
                    val item = tasks[i]
                    if (item.task_id == "1" && item.complete_status == 0) {
                        finishTaskViewModel.finishTask("1")
                    }
                }
            }
        }
        sideMenu = ReadSettingDialog(activity)
        val currentComic = comic
        if (currentComic != null) {
            isFreeComic = currentComic.free == 1
        }
        val user = userInfo
        if (user != null) {
            // Initial ad flag from the VIP level: isvip up to 1, or exactly 9, shows ads. The user
            // observer and the ad config can change it later.
            showAds = user.isvip <= 1 || user.isvip == 9
        }
        lifecycleScope.launch(block = ReadAdJob(this, null))
        val vipLevel = AppData.userInfo?.isvip
        // The VIP tip job starts only for isvip 2, 3, 4, 5 or 10, and only while
        // AppData.vipTipShown is false.
        if ((vipLevel == 2 || vipLevel == 3 || vipLevel == 4 || vipLevel == 5 || vipLevel == 10) &&
            !AppData.vipTipShown
        ) {
            lifecycleScope.launch(block = VipTipJob(this, null))
        }
    }

    /**
     * Answer to inquireVoucher, which is called from initView, from showLockDialog and after a
     * successful payment.
     */
    override fun onVoucherInquired(bean: Bean<InquireVoucher>) {
        if (bean.code == 200) {
            val data = bean.data
            if (data != null) {
                // An unreceived voucher is claimed, and couponPending makes onVoucherLoaded show
                // the coupon dialog once. A received or absent voucher opens the ad-unlock sheet
                // instead, over a showing lock dialog only.
                if (data.received == 0) {
                    couponPending = true
                    val id = data.id
                    if (id != null) {
                        voucherReceiverViewModel.receiveVoucher(id.toInt())
                    }
                } else if (unlockHelper.dialog.isShowing()!!) {
                    showUnlockDialog()
                }
            }
            if (bean.data == null && unlockHelper.dialog.isShowing()!!) {
                showUnlockDialog()
            }
        }
    }

    /**
     * The chapter list comes back as an encoded string. It is decoded with TextUtil.decode, parsed
     * into chapterList, and then initReader runs.
     */
    override fun onChapterListLoaded(bean: Bean<String>) {
        if (bean.code == 200 && bean.data != null) {
            val decoded = TextUtil.decode(bean.data!!)
            chapterList = JsonUtil.fromJson(decoded, object : TypeToken<List<ChapterList>>() {})
            initReader()
        }
    }

    override fun createBinding(): ViewBinding = ActivityComicReadBinding.inflate(layoutInflater)

    /**
     * Binds the reader controls and the comment bar, and connects the pay dialog and result-check
     * dialog callbacks to handlePayAction and queryPayResult.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun initListener() {
        binding.ivBack.setOnClickListener(this)
        binding.ivDetails.setOnClickListener(this)
        binding.ivSetting.setOnClickListener(this)
        binding.llCatalog.setOnClickListener(this)
        binding.llReadProgress.setOnClickListener(this)
        binding.ivPrevChapter.setOnClickListener(this)
        binding.ivNextChapter.setOnClickListener(this)
        binding.llBrightness.setOnClickListener(this)
        binding.ivMask.setOnClickListener(this)
        // While dragging, the label shows the page number in the current chapter; for example,
        // progress 4 in a 12-page chapter shows "5/12".
        binding.sbProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                seekProgress = progress
                if (currentContent != null) {
                    val text = "${progress + 1}/${currentContent?.count}"
                    binding.tvProgress.text = text
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                EventTracker.onStopTrackingTouch(seekBar)
                val content = currentContent
                if (content != null) {
                    val start = loadedChapterIndices[content.id]
                    if (start != null) {
                        // The target is the chapter's start index plus the page offset. For
                        // example, a chapter starting at 35 with progress 4 scrolls to adapter
                        // position 39. A chapter missing from the map does not scroll.
                        layoutManager?.scrollToPosition(start + seekProgress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
        })
        binding.llReport.setOnClickListener(this)
        binding.tvComment.setOnClickListener(this)
        // While the keyboard is up, a touch-down hides it and consumes the touch, so the first tap
        // outside the comment bar only closes the keyboard.
        binding.rl.setOnTouchListener { _, event ->
            var handled = false
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (commentInputVisible) {
                    val input = binding.etComment
                    val manager = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (manager.isActive) {
                        manager.hideSoftInputFromWindow(input.windowToken, 0)
                    }
                    handled = true
                }
            }
            handled
        }
        // Keyboard show and hide slide the comment bar over 300 ms and fade the mask;
        // commentInputVisible follows the same state.
        KeyboardStateHelper(activity, binding.rl).setListener(object : KeyboardStateHelper.Listener {
            override fun onShow(height: Int) {
                binding.flBottom.animate().translationY(0.0f).setDuration(300L).start()
                binding.commentMask.animate().alpha(1.0f).start()
                commentInputVisible = true
            }

            override fun onHide() {
                binding.flBottom.animate().translationY(binding.flBottom.height.toFloat()).setDuration(300L).start()
                binding.commentMask.animate().alpha(0.0f).start()
                commentInputVisible = false
            }
        })
        binding.tvSend.setOnClickListener(this)
        binding.etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The send button switches to its second background once the text reaches 8
                // characters.
                binding.tvSend.setBackgroundResource(
                    if (s.toString().length >= 8) {
                        R.drawable.shape_read_bottom_comment_send_bg2
                    } else {
                        R.drawable.shape_read_bottom_comment_send_bg
                    }
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The pay dialog's tap callback passes the channel kind, the pay item id and the
        // mini-program id and path to handlePayAction.
        payDialog.onPayClick = { kind: Int, payId: String, miniAppId: String, path: String ->
            handlePayAction(kind, payId, miniAppId, path)
        }
        val checkDialog = payResultCheckDialog
        if (checkDialog != null) {
            // The result-check button queries the order result, which comes back in onPayResult.
            checkDialog.onCheckClick = {
                payViewModel.queryPayResult()
            }
        }
    }

    /**
     * Sets payType and payPending before branching, even when the needed app is missing, so
     * onResume still offers the result check. The pay dialog is dismissed in every branch.
     */
    private fun handlePayAction(kind: Int, payId: String, miniAppId: String, path: String) {
        payType = kind
        payPending = true
        when (kind) {
            // Kinds 2, 7, 9, 12 and 15 create a server order, which goes to onPayOrderCreated, but
            // only when the WeChat app is installed.
            2, 7, 9, 12, 15 -> {
                if (payUtil.isWechatInstalled()) {
                    payViewModel.createOrder(comicId, payType, payId)
                }
                payDialog.dismiss()
            }

            // Kinds 11, 16, 21 and 22 open a mini program with the given app id and path instead
            // of creating an order.
            11, 16, 21, 22 -> {
                if (payUtil.isWechatInstalled()) {
                    payUtil.openMiniProgram(payId, kind.toString(), miniAppId, path)
                }
                payDialog.dismiss()
            }

            else -> {
                // Every other kind needs the Alipay app and creates an order with the same
                // arguments as the first group.
                if (payUtil.isAlipayInstalled()) {
                    payViewModel.createOrder(comicId, kind, payId)
                }
                payDialog.dismiss()
            }
        }
    }

    /**
     * The counter list arrives as an encoded string. It is decoded, parsed as a JSON array, and
     * each element is converted separately, so elements that fail to parse are dropped instead of
     * failing the whole list.
     */
    override fun onCheckoutCounter(checkoutCounter: Bean<String>) {
        if (checkoutCounter.code == 200) {
            val data = checkoutCounter.data
            if (data != null && data.length != 0) {
                val decoded = TextUtil.decode(checkoutCounter.data!!)
                val array = JsonUtil.fromJson(decoded, JsonArray::class.java)
                val list = ArrayList<CheckoutCounter>()
                if (array != null) {
                    for (element in array) {
                        val counter = JsonUtil.fromJson(element.toString(), CheckoutCounter::class.java)
                        if (counter != null) {
                            list.add(counter)
                        }
                    }
                }
                payDialog.setCounters(list)
                // With at least one counter, the pay dialog takes the lock dialog's current pay
                // item and opens. An empty list, empty data or a non-200 code shows the server
                // message instead.
                if (!list.isEmpty()) {
                    payDialog.setPayItem(unlockHelper.getPayItem())
                    payDialog.dialog.show()
                } else {
                    val context = activity
                    val msg = checkoutCounter.msg
                    if (context != null && msg != null && msg != "") {
                        // Messages go through one shared toast in ToastHolder, created once and
                        // then reused with new text, so quick repeats replace each other instead
                        // of queueing up.
                        if (ToastHolder.toast == null) {
                            ToastHolder.toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                        }
                        ToastHolder.toast?.duration = Toast.LENGTH_SHORT
                        ToastHolder.toast?.setText(msg)
                        ToastHolder.toast?.show()
                    }
                }
            } else {
                val context = activity
                val msg = checkoutCounter.msg
                if (context != null && msg != null && msg != "") {
                    if (ToastHolder.toast == null) {
                        ToastHolder.toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                    }
                    ToastHolder.toast?.duration = Toast.LENGTH_SHORT
                    ToastHolder.toast?.setText(msg)
                    ToastHolder.toast?.show()
                }
            }
        } else {
            val context = activity
            val msg = checkoutCounter.msg
            if (context != null && msg != null && msg != "") {
                if (ToastHolder.toast == null) {
                    ToastHolder.toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                }
                ToastHolder.toast?.duration = Toast.LENGTH_SHORT
                ToastHolder.toast?.setText(msg)
                ToastHolder.toast?.show()
            }
        }
    }

    /**
     * This callback and the empty overrides below satisfy the implemented contracts; their results
     * are not used by this screen.
     */
    override fun onUserInfoLoaded(bean: Bean<UserInfo>) {
    }

    override fun onStringResult(bean: Bean<String>) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onTaskLoaded(bean: Bean<Task>) {
    }

    override fun onDownloadLoaded(bean: Bean<ComicDownloadBean>) {
    }

    override fun onOtherStringResult(bean: Bean<String>) {
    }

    override fun onExtraStringResult(bean: Bean<String>) {
    }

    override fun onObjectResult(bean: Bean<Any>) {
    }
}
