package reader

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import backend.Host
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.view.activity.ComicDetailsActivity
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.shulin.tools.bean.Bean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import reader.data.AppData
import reader.databinding.ItemContentBinding
import tools.base.BaseAdapter

/** Issue 4: opening a comic and reading through its chapters. */
@RunWith(RobolectricTestRunner::class)
class ReaderReadTest : ReaderTestBase() {
    private fun ComicReadActivityV2.firstVisible() = layoutManager!!.findFirstVisibleItemPosition()

    private fun ComicReadActivityV2.shows(position: Int) =
        position in firstVisible()..layoutManager!!.findLastVisibleItemPosition()

    @Suppress("UNCHECKED_CAST")
    private fun ComicReadActivityV2.page(position: Int) =
        (binding.crrv.findViewHolderForAdapterPosition(position) as BaseAdapter.Holder<ItemContentBinding>).binding

    @Test
    fun opensTheGivenChapterWithItsPages() {
        val a = open("102")
        assertEquals("Comic 1", a.comic!!.title)
        assertEquals(5, a.chapterList!!.size)
        assertEquals("Chapter 2", a.binding.topTvName.text)
        assertEquals("1/4", a.binding.tvProgress.text)
        assertTrue(Host.waitUntil { a.page(a.firstVisible()).iv.drawable is BitmapDrawable })
    }

    @Test
    fun opensFromAComicAndThePendingListWithoutDetails() {
        AppData.pendingChapterList = (1..5).map { n ->
            ChapterList().apply { work_id = "1"; chapter_id = "10$n"; title = "Chapter $n"; status = if (n > 2) 1 else 0 }
        }
        val a = open("101", intent = Intent().putExtra("comic", """{"id":"1","title":"Comic 1"}"""))
        assertNull(AppData.pendingChapterList)
        assertEquals(View.GONE, a.binding.ivDetails.visibility)
        assertFalse(List(backend.server.requestCount) { backend.server.takeRequest().path!! }.any { "details" in it })
        assertEquals("Chapter 1", a.binding.topTvName.text)
    }

    @Test
    fun scrollingMovesTheHeaderAndRecordsHistory() {
        val a = open("102")
        a.layoutManager!!.scrollToPositionWithOffset(2, 0)
        Host.waitUntil(300) { false }
        assertEquals("Chapter 1", a.binding.topTvName.text)
        assertEquals("3/3", a.binding.tvProgress.text)
        assertEquals(0, a.chapterHelper.adapter.selectedPosition)
        assertEquals("1/101", a.getSharedPreferences("lastRead", 0).getString("lastRead", null))
        controller!!.pause().stop().destroy()
        val again = open("101")
        assertTrue(again.shows(2))
    }

    @Test
    fun neighboursArePreloadedAndPullingAtTheEndChecksAccess() {
        val a = open("102")
        assertEquals(mapOf("102" to 3, "101" to 0), a.loadedChapterIndices)
        assertEquals(7, a.chapterAdapter!!.itemCount)
        a.layoutManager!!.scrollToPosition(6)
        Host.waitUntil(300) { false }
        touch(a.binding.springLayout, 400f, 300f, 100f, 50f, 50f)
        assertTrue(Host.waitUntil { a.loginDialog?.isShowing == true })
        controller!!.pause().stop().destroy()
        val b = open("101")
        assertEquals(mapOf("101" to 0, "102" to 3), b.loadedChapterIndices)
    }

    @Test
    fun previousAndNextButtons() {
        val a = open("101")
        a.findViewById<View>(R.id.tv_read_prev).performClick()
        assertEquals(a.getString(R.string.none_prev), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.tv_read_next).performClick()
        assertTrue(Host.waitUntil { a.binding.topTvName.text == "Chapter 2" })
    }

    @Test
    fun catalogShowsEveryChapterAndOpensARow() {
        val a = open("102")
        a.findViewById<View>(R.id.iv_read_dir).performClick()
        assertTrue(a.chapterHelper.dialog.isShowing)
        assertEquals(5, a.chapterHelper.adapter.itemCount)
        assertEquals(1, a.chapterHelper.adapter.selectedPosition)
        val list = (a.chapterHelper.dialog.view as android.view.ViewGroup).getChildAt(1) as androidx.recyclerview.widget.RecyclerView
        Host.waitUntil(300) { false }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertFalse(a.chapterHelper.dialog.isShowing)
        assertTrue(Host.waitUntil { a.chapterDetails?.chapter_id == "101" })
    }

    @Test
    fun progressSeekBarJumpsWithinTheChapter() {
        val a = open("102")
        a.binding.sbProgress.progress = 2
        shadowOf(a.binding.sbProgress).onSeekBarChangeListener.onStopTrackingTouch(a.binding.sbProgress)
        Host.waitUntil(300) { false }
        assertTrue(a.shows(3 + 2))
    }

    @Test
    fun brightnessAndNightModes() {
        val a = open("101")
        a.binding.ivBrightnessMode.performClick()
        assertEquals(2131492979, shadowOf(a.binding.ivBrightnessMode.drawable).createdFromResId)
        a.binding.sbBrightness.progress = 51
        assertEquals(0.2f, a.window.attributes.screenBrightness, 0.01f)
        assertEquals(1, a.getSharedPreferences("brightnessMode", 0).getInt("brightnessMode", 0))
        assertEquals(51, a.getSharedPreferences("brightness", 0).getInt("brightness", 0))
        a.binding.ivNightMode.performClick()
        assertEquals(2131492983, shadowOf(a.binding.ivNightMode.drawable).createdFromResId)
        assertTrue(a.getSharedPreferences("night", 0).getBoolean("night", false))
        later(1)
        assertEquals(1f, a.binding.nightMask.alpha)
    }

    @Test
    fun tapTogglesTheBarsAndClosesPanels() {
        val a = open("101")
        a.findViewById<View>(R.id.iv_read_gestures).performClick()
        assertTrue(a.brightnessVisible)
        touch(a.binding.crrv, 100f, 100f)
        assertFalse(a.brightnessVisible)
        assertTrue(a.topBarVisible)
        touch(a.binding.crrv, 100f, 100f)
        assertFalse(a.topBarVisible)
    }

    @Test
    fun firstReadGuideShowsUntilTapped() {
        val a = open("101")
        assertEquals(View.VISIBLE, a.binding.ivMask.visibility)
        a.binding.ivMask.performClick()
        assertEquals(View.GONE, a.binding.ivMask.visibility)
        controller!!.pause().stop().destroy()
        assertEquals(View.GONE, open("101").binding.ivMask.visibility)
    }

    @Test
    fun settingsDetailsReportBackAndClose() {
        val a = open("101")
        assertTrue(a.getSharedPreferences("readStatus", 0).getBoolean("readStatus", false))
        a.findViewById<View>(R.id.iv_read_setting).performClick()
        assertTrue(a.sideMenu!!.dialog.isShowing)
        a.findViewById<View>(R.id.iv_read_comic_details).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ComicDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("id"))
        a.findViewById<View>(R.id.iv_read_report).performClick()
        assertEquals(a.getString(R.string.report), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.iv_read_back).performClick()
        assertTrue(a.isFinishing)
        controller!!.pause().stop().destroy()
        controller = null
        assertTrue(102 in events)
        assertFalse(a.getSharedPreferences("readStatus", 0).getBoolean("readStatus", true))
    }

    @Test
    fun rules() {
        val unknown = open("999")
        assertEquals("101", unknown.currentChapter!!.chapter_id)
        unknown.loadedChapterIndices = linkedMapOf("B" to 0, "C" to 12)
        val previous = Bean<ChapterDetails>().apply {
            code = 200
            data = ChapterDetails().apply { chapter_id = "A"; content = MutableList(10) { ChapterDetails.Content() } }
        }
        unknown.onPrevChapterLoaded(previous)
        unknown.onPrevChapterLoaded(previous)
        assertEquals(mapOf("B" to 10, "C" to 22, "A" to 0), unknown.loadedChapterIndices)
        unknown.comicHistory!!.chapterId = "101"
        unknown.comicHistory!!.chapterPosition = 99
        unknown.readViewModel.getChapterDetails("1", "101")
        Host.waitUntil(500) { false }
        assertEquals(0, unknown.firstVisible())
        controller!!.pause().stop().destroy()
        assertEquals("101", open(null).currentChapter!!.chapter_id)
    }
}
