/*
 * Robolectric tests for the paid parts of ComicReadActivityV2: locked chapters, buying with score,
 * the pay flow, reward ads, vouchers, VIP dialogs and the new-user gift. Each test opens the
 * reader through ReaderTestBase against a local backend. It checks both the activity's fields and
 * the backend store, such as user score, bought chapter ids and orders. PaySdk.requests and the ad
 * SDK's shown list record what was sent and shown, and PaySdk.paid is set before orders are made.
 */
package reader

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import backend.Host
import backend.StoreChapter
import com.bytedance.msdk.api.v2.ad.GMAdSdk
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.shulin.tools.bean.Bean
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import paysdk.PaySdk
import reader.data.AppData
import reader.mvvm.view.util.ClickThrottle
import tools.analytics.EventTracker
import tools.event.MessageEvent

/** Locked chapters, buying, paying and vouchers. */
@RunWith(RobolectricTestRunner::class)
class ReaderPayTest : ReaderTestBase() {
    private val user get() = backend.store.user

    @Before
    fun resetPay() {
        PaySdk.paid = false
        PaySdk.requests.clear()
    }

    /**
     * Chapter numbers here are 1-based, while the list is 0-based.
     */
    private fun ComicReadActivityV2.chapter(n: Int): ChapterList = chapterList!![n - 1]

    private fun ComicReadActivityV2.unlockTimes() =
        getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).getInt("unLockTimes", -1)

    private fun latestDialogTexts() = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Pausing and resuming makes the activity run its resume-time checks, such as the pay result
     * dialog and the new-user gift.
     */
    private fun reopen() = controller!!.pause().resume()

    @Test
    fun loggedOutReaderLogsInFromTheLoginDialog() {
        val a = open()
        // A logged-out reader is refused chapter 3 and shown the login dialog. Confirming it logs
        // in user 10001 and stores 3 unlock times.
        assertFalse(a.checkChapterAccess(a.chapter(3), 1))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right)!!.performClick()
        assertTrue(Host.waitUntil { a.userInfo?.id == "10001" && a.unlockTimes() == 3 })
        assertEquals("token-10001", AppData.token)
    }

    @Test
    fun buyingWithEnoughScoreLoadsTheChapter() {
        login()
        val a = open()
        // Buying chapter 3 must leave a user score of 70, mark the chapter bought, load it and
        // post event 114.
        assertFalse(a.checkChapterAccess(a.chapter(3), 0))
        assertTrue(a.unlockHelper.dialog.isShowing)
        a.unlockHelper.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { a.chapterDetails?.chapter_id == "103" })
        assertEquals(70, user.score)
        assertTrue(103 in user.bought && a.chapter(3).is_buy == 1 && 114 in events)
        assertEquals(a.getString(R.string.success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shortScoreLeadsToPayingWhichStaysUnpaid() {
        user.score = 0
        login()
        val a = open()
        // With score 0, buying chapter 5 must toast the shortfall against its 50-coin price.
        a.buyAndLoadChapter(a.chapter(5), 0, true)
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Not enough coins: 50 needed, 0 left" })
        a.checkChapterAccess(a.chapter(3), 0)
        assertTrue(Host.waitUntil { AppData.payItems != null })
        a.unlockHelper.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { a.payDialog.dialog.isShowing })
        a.payDialog.binding.list.getChildAt(0).performClick()
        // The pay request goes out, but the order stays at status 0. The check dialog after resume
        // must therefore clear payPending without marking the chapter bought or showing success.
        assertTrue(Host.waitUntil { PaySdk.requests.any { it.startsWith("wechat:") } })
        assertEquals(0, backend.store.orders.single().status)
        reopen()
        assertTrue(a.payResultCheckDialog!!.dialog.isShowing)
        a.payResultCheckDialog!!.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { !a.payPending })
        assertFalse(103 in user.bought)
        assertEquals(null, a.paySuccessDialog)
    }

    @Test
    fun autoBuyBuysTheFollowingChaptersWhileTheScoreLasts() {
        login()
        val a = open()
        a.checkChapterAccess(a.chapter(3), 1)
        // Ticks the first CheckBox in the unlock dialog's list, which turns on auto-buy mode 1.
        val list = a.unlockHelper.binding.list
        (0 until list.childCount).map { list.getChildAt(it) }.first { it is CheckBox }.performClick()
        assertTrue(a.autoBuy && a.autoBuyMode == 1 && a.autoBuyChanged)
        a.unlockHelper.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { user.autoBuy == 1 && a.userInfo?.score == 70 })
        // Lets two seconds of main-looper time run so that the bought chapter 103 loads.
        later(2)
        assertTrue(Host.waitUntil { a.loadedChapterIndices.containsKey("103") })
        assertTrue(a.autoBuy)
        // With auto-buy on, chapter 4 is refused but bought in the background with no dialog,
        // taking the score from 70 to 30. Chapter 5 needs 50, so it must ask again.
        assertFalse(a.checkChapterAccess(a.chapter(4), 1))
        assertTrue(Host.waitUntil { 104 in user.bought })
        assertFalse(a.unlockHelper.dialog.isShowing)
        a.userRefreshViewModel.refreshUserInfo()
        assertTrue(Host.waitUntil { a.userInfo?.score == 30 })
        a.checkChapterAccess(a.chapter(5), 1)
        assertTrue(a.unlockHelper.dialog.isShowing)
    }

    @Test
    fun rewardAdUnlocksTheChapterUntilTheTimesRunOut() {
        login()
        val a = open()
        a.showLockDialog(a.chapter(3), 0)
        // A reward ad unlocks chapter 3 and lowers the user's unlock times to 2.
        a.unlockHelper.onWatchAd()
        assertTrue(Host.waitUntil { a.chapterDetails?.chapter_id == "103" })
        assertEquals(listOf("reward"), GMAdSdk.shown)
        assertTrue(103 in user.bought && user.unlockTimes == 2)
        // With the stored count at 0, the ad path must show the unlock dialog, whose right button
        // leads to paying.
        a.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).edit().putInt("unLockTimes", 0).commit()
        a.unlockHelper.onWatchAd()
        a.unlockDialog!!.findViewById<View>(R.id.tv_right)!!.performClick()
        assertTrue(Host.waitUntil { a.payDialog.dialog.isShowing })
    }

    @Test
    fun lockedChapterAnswerShowsItsPageThenAsks() {
        login()
        val a = open("103")
        assertTrue(Host.waitUntil { a.unlockHelper.dialog.isShowing })
        // Opening a locked chapter directly shows a single page before the unlock dialog.
        assertEquals(1, a.contentAdapter!!.itemCount)
    }

    @Test
    fun lockedChapterAnswerLogsInALoggedOutReader() {
        open("103")
        assertTrue(Host.waitUntil { AppData.userInfo != null })
    }

    @Test
    fun unreceivedVoucherIsReceivedAndShownOnce() {
        login()
        val a = open()
        // The voucher must be received on the backend, with its dialog and the floating coupon
        // shown. Closing the dialog logs couponClose, and the coupon's second child hides the
        // coupon.
        assertTrue(Host.waitUntil { user.voucher!!.received == 1 && ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(latestDialogTexts().any { "New reader voucher" in it })
        assertEquals(View.VISIBLE, a.binding.floatCoupon.visibility)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_left)!!.performClick()
        assertTrue(EventTracker.events.any { it.second?.has("couponClose") == true })
        a.binding.floatCoupon.getChildAt(1).performClick()
        assertEquals(View.GONE, a.binding.floatCoupon.visibility)
        a.voucherViewModel.inquireVoucher()
        // After the first showing, inquiring again must not pop the voucher dialog on its own; a
        // lock dialog brings it up.
        assertFalse(Host.waitUntil(1000) { a.unlockDialog?.isShowing == true })
        a.showLockDialog(a.chapter(3), 0)
        assertTrue(Host.waitUntil { a.unlockDialog?.isShowing == true })
    }

    @Test
    fun paidOrderReloadsTheChapterAndThanks() {
        login()
        PaySdk.paid = true
        val a = open()
        // With PaySdk.paid set, pay type 2 for VIP_month gives a paid order. The check dialog then
        // shows success, and the user's isvip becomes 2.
        a.payDialog.onPayClick(2, "VIP_month", "", "")
        assertTrue(Host.waitUntil { backend.store.orders.singleOrNull()?.status == 1 })
        reopen()
        a.payResultCheckDialog!!.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { a.paySuccessDialog?.dialog?.isShowing == true })
        assertEquals(2, user.isvip)
        AppData.config.coMember = "1"
        a.coMemberAutoBuy = true
        // With coMember on and coMemberAutoBuy set, event 110 with readPay must open the co-member
        // dialog.
        EventBus.getDefault().post(MessageEvent(110, "readPay"))
        assertTrue(Host.waitUntil { a.coMemberDialog?.dialog?.isShowing == true })
    }

    @Test
    fun vipComicDialogClosesWhenTheReaderBecomesVip() {
        // Makes chapter 2 a VIP comic chapter, so opening it shows the VIP comic dialog.
        backend.store.comic("1")!!.chapters[1] = StoreChapter(1, 102, "Chapter 2", 0, 0, 3, vipComic = 1)
        val a = open()
        assertTrue(a.vipComicDialog!!.dialog.isShowing)
        assertTrue(Host.waitUntil { AppData.payItems != null })
        a.vipComicDialog!!.binding.tvRight.performClick()
        assertTrue(Host.waitUntil { a.payDialog.dialog.isShowing })
        user.isvip = 2
        login()
        assertTrue(Host.waitUntil { !a.vipComicDialog!!.dialog.isShowing })
    }

    @Test
    fun newUserGiftShowsOnResumeAfterLogin() {
        val a = open()
        login()
        assertTrue(Host.waitUntil { a.newUserFlag })
        reopen()
        val gift = ShadowDialog.getLatestDialog()
        reopen()
        // A second resume must not stack another gift dialog.
        assertTrue(gift === ShadowDialog.getLatestDialog())
        gift.findViewById<TextView>(R.id.tv_right)!!.performClick()
        assertTrue(Host.waitUntil { "reward" in GMAdSdk.shown })
        a.newUserFlag = true
        reopen()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_left)!!.performClick()
        assertFalse(a.newUserFlag)
    }

    @Test
    fun rules() {
        login()
        val a = open()
        val locked = ChapterList().apply { status = 1 }
        // A null or default chapter is readable. A status 1 chapter needs is_buy 1 or a user whose
        // isvip is 2, and with no user it is not readable.
        assertTrue(a.isChapterReadable(null) && a.isChapterReadable(ChapterList()))
        assertFalse(a.isChapterReadable(locked))
        locked.is_buy = 1
        assertTrue(a.isChapterReadable(locked))
        locked.is_buy = 0
        a.userInfo!!.isvip = 2
        assertTrue(a.isChapterReadable(locked))
        a.userInfo = null
        assertFalse(a.isChapterReadable(locked))

        a.showAdWithThrottle(3)
        a.showAdWithThrottle(3)
        assertEquals(1, GMAdSdk.shown.size)
        // Moving the throttle's last time back by 3001 ms lets the next ad through, so the window
        // is about 3 seconds.
        ClickThrottle.lastTime -= 3001
        a.showAdWithThrottle(3)
        assertEquals(2, GMAdSdk.shown.size)

        val order = Bean<String>().apply { code = 200; data = "order" }
        // Each pay type maps to a request prefix, and the sorted prefixes show that types 19 and 1
        // share one.
        for (type in listOf(2, 5, 7, 19, 1)) {
            a.payType = type
            a.onPayOrderCreated(order)
        }
        assertTrue(Host.waitUntil { PaySdk.requests.size == 5 })
        assertEquals(listOf("alipay", "web", "wechat", "wechat_h5", "wechat_h5"), PaySdk.requests.map { it.substringBefore(":") }.sorted())

        login()
        // Type 11 sends a mini-program request built from the id and path and creates no order.
        // Types 2 and 1 each create one backend order.
        a.payDialog.onPayClick(11, "coins_60", "gh_pay", "pages/pay")
        a.payDialog.onPayClick(2, "coins_60", "", "")
        a.payDialog.onPayClick(1, "coins_300", "", "")
        assertTrue(Host.waitUntil { backend.store.orders.size == 2 })
        assertEquals(setOf(2 to "coins_60", 1 to "coins_300"), backend.store.orders.map { it.payType to it.item.id }.toSet())
        assertTrue("mini:gh_pay/pages/pay?pay_id=coins_60&pay_type=11" in PaySdk.requests)
    }
}
