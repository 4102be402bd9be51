/*
 * Shared setup and Robolectric tests for reading in ComicReadActivityV2. ReaderTestBase starts a
 * backend, resets the static AppData, click-throttle, ad and tracking state, and registers for
 * EventBus event codes. It also gives helpers to open comic 1, wait, advance the main looper and
 * send touch sequences. ReaderReadTest covers opening, scrolling and history, preloading,
 * navigation, seeking, brightness and night mode. ReaderMoreTest covers comments, the collect
 * prompt, ads, tasks, events and loading hints.
 */
package reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Host
import com.bytedance.msdk.api.v2.ad.GMAdSdk
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.Config
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.seldaro.manhua.mvvm.view.activity.ComicDetailsActivity
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.seldaro.manhua.mvvm.view.utils.ShanYanUtil
import com.shulin.tools.bean.Bean
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import reader.data.AppData
import reader.databinding.ItemContentBinding
import reader.mvvm.view.util.ClickThrottle
import tools.analytics.EventTracker
import tools.base.BaseAdapter
import tools.event.MessageEvent

abstract class ReaderTestBase {
    lateinit var backend: Backend
    var controller: ActivityController<ComicReadActivityV2>? = null
    /**
     * Codes of every MessageEvent posted while the test is registered.
     */
    val events = mutableListOf<Int>()

    @Subscribe
    fun onEvent(event: MessageEvent<Any>) = events.add(event.code)

    @Before
    fun setUp() {
        backend = Host.startBackend()
        // AppData and the other singletons outlive a test, so every field the reader reads is
        // reset here, before any activity starts.
        AppData.userInfo = null
        AppData.token = null
        AppData.userLiveData.value = Bean()
        AppData.config = Config()
        AppData.vipTipShown = false
        ClickThrottle.lastTime = 0
        GMAdSdk.shown.clear()
        EventTracker.events.clear()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // Unregisters, then closes the activity while the server is still answering, and only then
        // stops the backend.
        close()
        backend.stop()
    }

    fun close() {
        // Drives the activity through pause, stop and destroy so that its lifecycle work runs. It
        // does nothing when no activity is open.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /**
     * Fails the test if done never becomes true within Host.waitUntil's default time.
     */
    fun until(done: () -> Boolean) = assertTrue(Host.waitUntil(done = done))

    /**
     * Runs pending work for ms milliseconds with a condition that never holds.
     */
    fun idle(ms: Long = 300) = Host.waitUntil(ms) { false }

    fun login() {
        // Logs in through the one-click login helper and waits for AppData.userInfo.
        ShanYanUtil.login("test", "code")
        until { AppData.userInfo != null }
    }

    /**
     * The chapter id defaults to 102, and null leaves the extra out so that the reader picks its
     * own chapter. Waits until the content adapter has items, then 500 ms more.
     */
    fun open(chapterId: String? = "102", intent: Intent = Intent()): ComicReadActivityV2 {
        intent.putExtra("comicId", "1")
        if (chapterId != null) intent.putExtra("chapterId", chapterId)
        controller = Robolectric.buildActivity(ComicReadActivityV2::class.java, intent).setup()
        return controller!!.get().also { a -> until { (a.contentAdapter?.itemCount ?: 0) > 0 }; idle(500) }
    }

    /**
     * Advances the main looper clock by whole seconds so delayed tasks fire, then lets follow-up
     * work settle.
     */
    fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        idle(500)
    }

    /**
     * The first y is a down, the last is an up and any in between are moves, all at x 100. Two
     * equal values make a tap.
     */
    fun touch(view: View, vararg ys: Float) {
        ys.forEachIndexed { i, y ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) MotionEvent.ACTION_DOWN else if (i == ys.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, 100f, y, 0))
        }
    }
}

/** Reading. */
@RunWith(RobolectricTestRunner::class)
class ReaderReadTest : ReaderTestBase() {
    private fun ComicReadActivityV2.firstVisible() = layoutManager!!.findFirstVisibleItemPosition()

    private fun ComicReadActivityV2.shows(position: Int) =
        position in firstVisible()..layoutManager!!.findLastVisibleItemPosition()

    @Suppress("UNCHECKED_CAST")
    private fun ComicReadActivityV2.page(position: Int) =
        (binding.crrv.findViewHolderForAdapterPosition(position) as BaseAdapter.Holder<ItemContentBinding>).binding

    private fun ComicReadActivityV2.showsPageOf(chapterId: String) =
        assertTrue(contentAdapter!!.items[firstVisible()].url!!.contains("/img/$chapterId/"))

    @Test
    fun opensTheChapter() {
        val a = open("102")
        assertEquals("Chapter 2", a.binding.topTvName.text)
        // Progress is shown as the page number over the page count within the current chapter.
        assertEquals("1/4", a.binding.tvProgress.text)
        until { a.page(a.firstVisible()).iv.drawable is BitmapDrawable }
    }

    @Test
    fun opensFromPendingList() {
        // Chapters 3 to 5 are locked through status 1.
        AppData.pendingChapterList = (1..5).map { n ->
            ChapterList().apply { work_id = "1"; chapter_id = "10$n"; title = "Chapter $n"; status = if (n > 2) 1 else 0 }
        }
        // A pending list plus a comic JSON extra must be used and then cleared, with no details
        // request made.
        val a = open("101", intent = Intent().putExtra("comic", """{"id":"1","title":"Comic 1"}"""))
        assertNull(AppData.pendingChapterList)
        assertFalse(List(backend.server.requestCount) { backend.server.takeRequest().path!! }.any { "details" in it })
        assertEquals("Chapter 1", a.binding.topTvName.text)
    }

    @Test
    fun scrollingAndHistory() {
        val a = open("102")
        // Chapter 101 is loaded in front of 102, so position 2 is chapter 1's last page. The
        // title, the 3/3 progress and the catalog selection follow it, and lastRead stores
        // comicId/chapterId.
        a.layoutManager!!.scrollToPositionWithOffset(2, 0)
        idle()
        assertEquals("Chapter 1", a.binding.topTvName.text)
        assertEquals("3/3", a.binding.tvProgress.text)
        assertEquals(0, a.chapterHelper.adapter.selectedPosition)
        assertEquals("1/101", a.getSharedPreferences("lastRead", Context.MODE_PRIVATE).getString("lastRead", null))
        close()
        // Reopening the chapter restores the saved position.
        assertTrue(open("101").shows(2))
    }

    @Test
    fun preloadAndPull() {
        val a = open("102")
        // Each loaded chapter maps to its first adapter position: 101's 3 pages start at 0 and
        // 102's 4 start at 3, giving 7 items.
        assertEquals(mapOf("102" to 3, "101" to 0), a.loadedChapterIndices)
        assertEquals(7, a.contentAdapter!!.itemCount)
        a.layoutManager!!.scrollToPosition(6)
        idle()
        // On the last page, an upward drag asks for the next chapter, which shows the login dialog
        // to a logged-out reader.
        touch(a.binding.springLayout, 400f, 300f, 100f, 50f, 50f)
        until { a.loginDialog?.isShowing == true }
        close()
        // Reopening on 101 loads 102 after it, keeping the same start positions.
        assertEquals(mapOf("101" to 0, "102" to 3), open("101").loadedChapterIndices)
    }

    @Test
    fun prevNext() {
        val a = open("101")
        a.binding.ivPrevChapter.performClick()
        // Chapter 101 is the first chapter, so previous only shows a toast.
        assertEquals(a.getString(R.string.none_prev), ShadowToast.getTextOfLatestToast())
        a.binding.ivNextChapter.performClick()
        until { a.binding.topTvName.text == "Chapter 2" }
        idle()
        a.showsPageOf("102")
        a.binding.ivPrevChapter.performClick()
        until { a.binding.topTvName.text == "Chapter 1" }
        idle()
        a.showsPageOf("101")
    }

    @Test
    fun catalog() {
        val a = open("101")
        a.binding.llCatalog.performClick()
        assertTrue(a.chapterHelper.dialog.isShowing)
        assertEquals(0, a.chapterHelper.adapter.selectedPosition)
        // The catalog dialog's view holds the chapter RecyclerView as child 1, and row 1 of it is
        // chapter 102.
        idle()
        ((a.chapterHelper.dialog.view as ViewGroup).getChildAt(1) as RecyclerView).getChildAt(1).performClick()
        assertFalse(a.chapterHelper.dialog.isShowing)
        until { a.chapterDetails?.chapter_id == "102" }
        idle()
        a.showsPageOf("102")
    }

    @Test
    fun progressSeek() {
        val a = open("102")
        // Seek positions are pages within the current chapter, so page 2 of chapter 102 is adapter
        // position 3 + 2.
        a.binding.sbProgress.progress = 2
        shadowOf(a.binding.sbProgress).onSeekBarChangeListener.onStopTrackingTouch(a.binding.sbProgress)
        idle()
        assertTrue(a.shows(3 + 2))
    }

    @Test
    fun brightnessAndNight() {
        val a = open("101")
        // Switches to manual mode, in which seek bar value 51 becomes window brightness 51/255 =
        // 0.2 and is saved.
        a.binding.ivBrightnessMode.performClick()
        assertEquals(R.mipmap.bright_manual, shadowOf(a.binding.ivBrightnessMode.drawable).createdFromResId)
        a.binding.sbBrightness.progress = 51
        assertEquals(0.2f, a.window.attributes.screenBrightness, 0.01f)
        assertEquals(51, a.getSharedPreferences("brightness", Context.MODE_PRIVATE).getInt("brightness", 0))
        a.binding.ivNightMode.performClick()
        assertEquals(R.mipmap.night_on, shadowOf(a.binding.ivNightMode.drawable).createdFromResId)
        assertTrue(a.getSharedPreferences("night", Context.MODE_PRIVATE).getBoolean("night", false))
        // The night mask fades in, so its alpha is checked only after a second.
        later(1)
        assertEquals(1f, a.binding.nightMask.alpha)
    }

    @Test
    fun tapToggles() {
        val a = open("101")
        a.binding.llBrightness.performClick()
        assertTrue(a.brightnessVisible)
        // The first tap on the pages hides the brightness panel and shows the top bar, and the
        // next tap hides the bar.
        touch(a.binding.crrv, 100f, 100f)
        assertFalse(a.brightnessVisible)
        assertTrue(a.topBarVisible)
        touch(a.binding.crrv, 100f, 100f)
        assertFalse(a.topBarVisible)
    }

    @Test
    fun guide() {
        val a = open("101")
        assertEquals(View.VISIBLE, a.binding.ivMask.visibility)
        a.binding.ivMask.performClick()
        assertEquals(View.GONE, a.binding.ivMask.visibility)
        close()
        // Dismissing the guide is remembered across openings.
        assertEquals(View.GONE, open("101").binding.ivMask.visibility)
    }

    @Test
    fun buttonsAndClose() {
        val a = open("101")
        // readStatus is true while the reader is open and false after close, which also posts
        // event 102.
        assertTrue(a.getSharedPreferences("readStatus", Context.MODE_PRIVATE).getBoolean("readStatus", false))
        a.binding.ivSetting.performClick()
        assertTrue(a.sideMenu!!.dialog.isShowing)
        a.binding.ivDetails.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ComicDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("id"))
        a.binding.llReport.performClick()
        assertEquals(a.getString(R.string.report), ShadowToast.getTextOfLatestToast())
        a.binding.ivBack.performClick()
        assertTrue(a.isFinishing)
        close()
        assertTrue(102 in events)
        assertFalse(a.getSharedPreferences("readStatus", Context.MODE_PRIVATE).getBoolean("readStatus", true))
    }

    @Test
    fun rules() {
        // An unknown chapter id falls back to the first chapter, 101.
        val a = open("999")
        assertEquals("101", a.currentChapter!!.chapter_id)
        a.loadedChapterIndices = linkedMapOf("B" to 0, "C" to 12)
        val previous = Bean<ChapterDetails>().apply {
            code = 200
            data = ChapterDetails().apply { chapter_id = "A"; content = MutableList(10) { ChapterDetails.Content() } }
        }
        // Prepending a 10-page chapter shifts the existing start indices by 10 and maps A to 0.
        // The second identical call changes nothing.
        a.onPrevChapterLoaded(previous)
        a.onPrevChapterLoaded(previous)
        assertEquals(mapOf("B" to 10, "C" to 22, "A" to 0), a.loadedChapterIndices)
        a.comicHistory!!.chapterId = "101"
        a.comicHistory!!.chapterPosition = 99
        // A saved position of 99, past chapter 101's pages, must leave the view at position 0.
        a.readViewModel.getChapterDetails("1", "101")
        idle(500)
        assertEquals(0, a.firstVisible())
        close()
        // Without a chapter id, the reader opens on 101.
        assertEquals("101", open(null).currentChapter!!.chapter_id)
    }
}

/** Comments, collect popup, ads, tasks, events, QQ, loading hints. */
@RunWith(RobolectricTestRunner::class)
class ReaderMoreTest : ReaderTestBase() {
    private fun toasted(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    private fun post(code: Int, data: Any? = null) = EventBus.getDefault().post(MessageEvent(code, data))

    @Test
    fun comments() {
        login()
        val a = open("101")
        a.binding.tvComment.performClick()
        // The comment box takes focus, and non-blank text switches the send button's background.
        assertTrue(a.binding.etComment.hasFocus())
        a.binding.etComment.setText("  a fine chapter ")
        assertEquals(R.drawable.shape_read_bottom_comment_send_bg2, shadowOf(a.binding.tvSend.background).createdFromResId)
        a.binding.tvSend.performClick()
        toasted(a.getString(R.string.send_success))
        // Surrounding spaces are trimmed before sending, and blank text only shows a toast.
        assertEquals("a fine chapter", backend.store.comments.single().content)
        a.binding.etComment.setText("   ")
        a.binding.tvSend.performClick()
        assertEquals(a.getString(R.string.no_input), ShadowToast.getTextOfLatestToast())
        a.binding.etComment.setText("x".repeat(201))
        a.binding.tvSend.performClick()
        until { a.binding.etComment.selectionEnd == 201 }
    }

    @Test
    fun collectPopup() {
        login()
        val a = open("101")
        assertFalse(a.canExit)
        // After 31 seconds of reading, back is consumed to show the collect prompt. Events 108 and
        // 109 with the comic id set and clear isFollow, and the left button follows the comic and
        // finishes.
        later(31)
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        post(108, "1")
        assertEquals(1, a.comic!!.isFollow)
        post(109, "1")
        assertEquals(0, a.comic!!.isFollow)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_left).performClick()
        until { a.isFinishing }
        assertTrue(1 in backend.store.user.followed)
    }

    @Test
    fun ads() {
        // Backend adStatus 1 fills the ad container and shows the draggable gift view, whose first
        // child opens a link and whose second child hides it.
        backend.store.adStatus = 1
        val a = open("101")
        later(2)
        assertEquals(1, a.binding.adContainer.childCount)
        a.binding.dragView.getChildAt(0).performClick()
        assertEquals("https://example.com/gift", shadowOf(a).nextStartedActivity.dataString)
        a.binding.dragView.getChildAt(1).performClick()
        assertEquals(View.GONE, a.binding.dragView.visibility)
        val pages = a.prepareContents(ChapterDetails().apply { content = MutableList(2) { ChapterDetails.Content() } })!!
        // With ads on, two pages of type 0 gain one item of type 1 at the end.
        assertEquals(listOf(0, 0, 1), pages.map { it.type })
    }

    @Test
    fun adCounters() {
        val a = open("101")
        AppData.config.adStatus = 1
        a.nextChapterLoadCount = 1
        EventTracker.events.clear()
        val next = Bean<ChapterDetails>().apply { code = 200; data = ChapterDetails() }
        // Starting the counter at 1, five more next-chapter loads must show exactly one
        // interstitial and log one ReadPageClick, leaving native ads aside. A free comic gets a
        // reward ad once the throttle is reset.
        repeat(5) { a.onNextChapterLoaded(next) }
        assertEquals(listOf("interstitial"), GMAdSdk.shown.filter { it != "native" })
        assertEquals(1, EventTracker.events.count { it.first == "ReadPageClick" })
        a.isFreeComic = true
        ClickThrottle.lastTime = 0
        a.onNextChapterLoaded(next)
        until { "reward" in GMAdSdk.shown }
    }

    @Test
    fun vipTip() {
        AppData.userInfo = UserInfo().apply { isvip = 2 }
        val a = open("101")
        // A VIP user sees the tip toast after 3 seconds, and vipTipShown records that it was
        // shown.
        later(3)
        assertTrue(AppData.vipTipShown)
        assertEquals(a.getString(R.string.vip_tip), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tasks() {
        login()
        // An incomplete task saved before opening makes the reader post event 122. A throttled ad
        // with false then claims the reward.
        RuntimeEnvironment.getApplication().getSharedPreferences("taskList", Context.MODE_PRIVATE).edit()
            .putString("taskList", """[{"task_id":"1","complete_status":0}]""").commit()
        val a = open("101")
        until { 122 in events }
        a.showAdWithThrottle(3, false)
        toasted(a.getString(R.string.claim_reward_success))
    }

    @Test
    fun eventsAndQqSignIn() {
        val a = open("101")
        // An OK activity result must log the reader in and set newUserFlag. Events 103, 120 and
        // 131 then refresh the unlock times, reload the chapter and refresh the score.
        shadowOf(a).callOnActivityResult(11101, Activity.RESULT_OK, Intent())
        until { a.userInfo != null && a.newUserFlag }
        backend.store.user.unlockTimes = 1
        post(103)
        until { a.getSharedPreferences("unLockTimes", Context.MODE_PRIVATE).getInt("unLockTimes", 5) == 1 }
        val shown = a.chapterDetails
        post(120)
        until { a.chapterDetails !== shown }
        backend.store.user.score = 7
        post(131)
        until { a.userInfo?.score == 7 }
    }

    @Test
    fun loadingHints() {
        login()
        val a = open("102")
        a.layoutManager!!.scrollToPosition(6)
        idle()
        a.buyAndLoadChapter(a.chapterList!![2], 1, true)
        // Type 1 from the last page shows a loading toast and later loads 103.
        until { ShadowToast.showedToast("\u6b63\u5728\u52a0\u8f7d\u4e0b\u4e00\u8bdd") }
        later(2)
        until { "103" in a.loadedChapterIndices }
        val decor = a.window.decorView.rootView as ViewGroup
        val children = decor.childCount
        ClickThrottle.lastTime = 0
        // Type -1 instead adds one view to the decor, which is gone again after 3 seconds.
        a.buyAndLoadChapter(a.chapterList!![3], -1, true)
        until { decor.childCount == children + 1 }
        later(3)
        assertEquals(children, decor.childCount)
    }
}
