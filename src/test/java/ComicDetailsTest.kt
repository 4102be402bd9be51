/*
 * Robolectric tests for the comic details view model and screen, run against a local backend
 * started for each test. A stub view records each callback as a short string in calls, and the
 * EventBus subscriber records event codes. The tests therefore assert on what reached the view.
 * Each view model is built on a freshly set up ComicDetailsActivity with the chapter cache reset,
 * and the backend is stopped after every test.
 */
import android.content.Intent
import android.net.ConnectivityManager
import backend.Host
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.seldaro.manhua.mvvm.view.activity.ComicDetailsActivity
import com.seldaro.manhua.mvvm.viewmode.ComicDetailsViewModelImpl
import com.shulin.tools.bean.Bean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reader.data.AppData
import reader.mvvm.contract.ComicDetailsView
import tools.base.ViewModelUtil
import tools.event.MessageEvent

@RunWith(RobolectricTestRunner::class)
class ComicDetailsTest {
    private val backend = Host.startBackend()
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<Int>()
    private var chapter: Bean<ChapterDetails>? = null
    private val view = object : ComicDetailsView {
        override fun onComicDetailLoaded(bean: Bean<Comic>) { calls += "details ${bean.data?.title}" }
        override fun onChapterListLoaded(bean: Bean<String>) { calls += "list" }
        override fun onDownloadLoaded(bean: Bean<ComicDownloadBean>) { calls += "download ${bean.data?.count}" }
        override fun onChapterLoaded(bean: Bean<ChapterDetails>) { calls += "chapter ${bean.data?.content?.size}"; chapter = bean }
        override fun onError(e: Throwable) { calls += "error" }
    }

    @Subscribe
    fun onEvent(event: MessageEvent<*>) { events += event.code }

    @After
    fun stop() = backend.stop()

    private fun viewModel(): ComicDetailsViewModelImpl {
        // Clears the shared static cache so that an entry from an earlier test cannot skip a
        // request.
        AppData.chapterCache = HashMap()
        val activity = Robolectric.buildActivity(ComicDetailsActivity::class.java).setup().get()
        return ViewModelUtil.create(activity, ComicDetailsViewModelImpl::class.java).also { it.view = view }
    }

    private fun callAll(vm: ComicDetailsViewModelImpl) {
        vm.getComicDetails("1"); vm.getChapterList("1"); vm.getDownloadCount(1); vm.getChapterDetails("1", "101")
    }

    @Test
    fun callsReachReaderCallbacks() {
        callAll(viewModel())
        // The four requests finish asynchronously and in any order, hence the wait and the
        // comparison as a set.
        Host.waitUntil { calls.size == 4 }
        assertEquals(setOf("details Comic 1", "list", "download 7", "chapter 3"), calls.toSet())
    }

    @Test
    fun chapterCacheHit() {
        val vm = viewModel()
        // After both requests only the 101 answer is expected in the cache, under the key 1|101.
        vm.getChapterDetails("1", "103")
        vm.getChapterDetails("1", "101")
        Host.waitUntil { calls.size == 2 }
        assertEquals(setOf("1|101"), AppData.chapterCache.keys)
        val requests = backend.server.requestCount
        // A cache hit must answer with no new request and synchronously, since no wait follows.
        // The view receives an object distinct from the cached one.
        vm.getChapterDetails("1", "101")
        assertEquals(requests, backend.server.requestCount)
        assertEquals("chapter 3", calls.last())
        assertNotSame(AppData.chapterCache["1|101"], chapter)
    }

    @Test
    fun offline() {
        val vm = viewModel()
        // With no active network, every call must fail at once. Each one gives an error callback
        // and an event with code 99, with no wait.
        shadowOf(vm.context!!.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        EventBus.getDefault().register(this)
        callAll(vm)
        EventBus.getDefault().unregister(this)
        assertEquals(List(4) { "error" }, calls)
        assertEquals(List(4) { 99 }, events)
    }

    @Test
    fun activityShowsComic() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ComicDetailsActivity::class.java).putExtra("id", "2")
        val a = Robolectric.buildActivity(ComicDetailsActivity::class.java, intent).setup().get()
        // Passes id 2 through the intent and waits until the title and the formatted download
        // count are the screen's texts.
        assertTrue(Host.waitUntil { Host.texts(a) == listOf("Comic 2", a.getString(R.string.download_count, 14)) })
    }
}
