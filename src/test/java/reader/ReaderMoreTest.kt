package reader

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import backend.Host
import com.bytedance.msdk.api.v2.ad.GMAdSdk
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.shulin.tools.bean.Bean
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import reader.data.AppData
import reader.mvvm.view.util.ClickThrottle
import tools.analytics.EventTracker
import tools.event.MessageEvent

/** Issue 6: comments, collect popup, ads, tasks, events, QQ sign-in, loading hints. */
@RunWith(RobolectricTestRunner::class)
class ReaderMoreTest : ReaderTestBase() {
    private fun toasted(text: String) = Host.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun post(code: Int, data: Any? = null) = EventBus.getDefault().post(MessageEvent(code, data))

    @Test
    fun comments() {
        login()
        val a = open("101")
        a.binding.tvComment.performClick()
        assertTrue(a.binding.etComment.hasFocus())
        a.binding.etComment.setText("  a fine chapter ")
        assertEquals(R.drawable.shape_read_bottom_comment_send_bg2, shadowOf(a.binding.tvSend.background).createdFromResId)
        a.binding.tvSend.performClick()
        assertTrue(toasted(a.getString(R.string.send_success)))
        assertEquals("a fine chapter", backend.store.comments.single().content)
        assertEquals("", a.binding.etComment.text.toString())
        a.binding.etComment.setText("   ")
        a.binding.tvSend.performClick()
        assertEquals(a.getString(R.string.no_input), ShadowToast.getTextOfLatestToast())
        a.binding.etComment.setText("x".repeat(201))
        a.binding.tvSend.performClick()
        assertTrue(toasted("A comment has at most 200 characters"))
        assertEquals(201, a.binding.etComment.selectionEnd)
    }

    @Test
    fun collectPopupFollowsAndLeaves() {
        login()
        val a = open("101")
        assertFalse(a.canExit)
        later(31)
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        post(108, "1")
        assertEquals(1, a.comic!!.isFollow)
        post(109, "1")
        assertEquals(0, a.comic!!.isFollow)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_left).performClick()
        assertTrue(Host.waitUntil { a.isFinishing })
        assertTrue(1 in backend.store.user.followed)
    }

    @Test
    fun adsIconNativeAdAndAdPage() {
        backend.store.adStatus = 1
        val a = open("101")
        later(2)
        assertEquals(1, a.binding.adContainer.childCount)
        assertTrue("native" in GMAdSdk.shown)
        a.binding.dragView.getChildAt(0).performClick()
        assertEquals("https://example.com/gift", shadowOf(a).nextStartedActivity.dataString)
        a.binding.dragView.getChildAt(1).performClick()
        assertEquals(View.GONE, a.binding.dragView.visibility)
        assertTrue(EventTracker.events.any { it.second?.has("floatClose") == true })
        val pages = a.prepareContents(ChapterDetails().apply { content = MutableList(2) { ChapterDetails.Content() } })!!
        assertEquals(listOf(0, 0, 1), pages.map { it.type })
    }

    @Test
    fun adCounters() {
        val a = open("101")
        AppData.config.adStatus = 1
        a.adShowCount = 1
        EventTracker.events.clear()
        repeat(5) { a.onNextChapterLoaded(Bean<ChapterDetails>().apply { code = 200; data = ChapterDetails() }) }
        assertEquals(listOf("interstitial"), GMAdSdk.shown.filter { it != "native" })
        assertEquals(1, EventTracker.events.count { it.first == "ReadPageClick" })
        a.isFreeComic = true
        ClickThrottle.lastTime = 0
        a.onNextChapterLoaded(Bean<ChapterDetails>().apply { code = 200; data = ChapterDetails() })
        assertTrue(Host.waitUntil { "reward" in GMAdSdk.shown })
    }

    @Test
    fun vipTipShowsOnce() {
        AppData.userInfo = UserInfo().apply { isvip = 2 }
        val a = open("101")
        later(3)
        assertEquals(a.getString(R.string.vip_tip), ShadowToast.getTextOfLatestToast())
        assertTrue(AppData.vipTipShown)
    }

    @Test
    fun tasksAreReportedAndRewardsClaimed() {
        login()
        RuntimeEnvironment.getApplication().getSharedPreferences("taskList", 0).edit()
            .putString("taskList", """[{"task_id":"1","complete_status":0}]""").commit()
        val a = open("101")
        assertTrue(Host.waitUntil { 122 in events })
        a.showAdWithThrottle(3, false)
        assertTrue(toasted(a.getString(R.string.claim_reward_success)))
    }

    @Test
    fun eventsAndQqSignIn() {
        val a = open("101")
        shadowOf(a).callOnActivityResult(11101, Activity.RESULT_OK, Intent())
        assertTrue(Host.waitUntil { a.userInfo != null && a.newUserFlag })
        backend.store.user.unlockTimes = 1
        post(103)
        assertTrue(Host.waitUntil { a.getSharedPreferences("unLockTimes", 0).getInt("unLockTimes", 5) == 1 })
        val shown = a.chapterDetails
        post(120)
        assertTrue(Host.waitUntil { a.chapterDetails !== shown })
        backend.store.user.score = 7
        post(131)
        assertTrue(Host.waitUntil { a.userInfo?.score == 7 })
    }

    @Test
    fun loadingHintsWhenBuyingNeighbours() {
        login()
        val a = open("102")
        a.layoutManager!!.scrollToPosition(6)
        Host.waitUntil(300) { false }
        a.buyAndLoadChapter(a.chapterList!![2], 1, true)
        assertTrue(Host.waitUntil { ShadowToast.showedToast("\u6b63\u5728\u52a0\u8f7d\u4e0b\u4e00\u8bdd") })
        later(2)
        assertTrue(Host.waitUntil { "103" in a.loadedChapterIndices })
        val decor = a.window.decorView.rootView as ViewGroup
        val children = decor.childCount
        ClickThrottle.lastTime = 0
        a.buyAndLoadChapter(a.chapterList!![3], -1, true)
        assertTrue(Host.waitUntil { decor.childCount == children + 1 })
        later(3)
        assertEquals(children, decor.childCount)
    }
}
