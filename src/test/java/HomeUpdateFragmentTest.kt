/*
 * Robolectric tests for the home updates list in MainActivity, driven by a local backend whose
 * routes map can be swapped per test. start waits until the list has items. pull scrolls to one
 * end of the list and then drags the view sl to trigger a refresh or a load-more. The tests check
 * paging requests, the grid layout, use of the cache, taps that open the reader, and offset events
 * posted while dragging.
 */
import android.app.Activity
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.Answer
import backend.Host
import com.google.gson.reflect.TypeToken
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.HomeUpdateBean
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.seldaro.manhua.mvvm.view.activity.MainActivity
import com.seldaro.manhua.mvvm.view.fragment.HomeUpdateFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shared.tools.kit.utils.CacheUtils
import tools.event.MessageEvent

@RunWith(RobolectricTestRunner::class)
class HomeUpdateFragmentTest {
    private val backend = Host.startBackend()
    private val events = mutableListOf<MessageEvent<*>>()

    @Subscribe
    fun onEvent(event: MessageEvent<*>) { events += event }

    @After
    fun stop() = backend.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> Host.waitUntil { count(a) > 0 } }

    private fun rv(a: Activity) = a.findViewById<RecyclerView>(R.id.rv)

    private fun count(a: Activity) = rv(a).adapter!!.itemCount

    private fun pull(a: Activity, dy: Float, toEnd: Boolean = false) {
        rv(a).scrollToPosition(if (toEnd) count(a) - 1 else 0)
        // A condition that never holds just lets pending work run for the given milliseconds
        // before the drag starts.
        Host.waitUntil(100) { false }
        val sl = a.findViewById<View>(R.id.sl)
        // Sends down, two moves and up at the same x. A positive dy drags downwards to refresh,
        // and a negative one drags upwards to load more.
        for ((action, y) in listOf(ACTION_DOWN to 0f, ACTION_MOVE to dy / 4, ACTION_MOVE to dy, ACTION_UP to dy)) {
            sl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 200f + y, 0))
        }
    }

    @Test
    fun firstPageInThreeColumns() {
        val a = start()
        assertEquals("/home/updates?page=1&size=30", backend.server.takeRequest().path)
        assertEquals(30, count(a))
        assertEquals(3, (rv(a).layoutManager as GridLayoutManager).spanCount)
        assertEquals("Comic 1", Host.texts(a)[0])
    }

    @Test
    fun loadMoreAppendsAndRefreshReplaces() {
        val a = start()
        val served = backend.routes["home/updates"]!!
        // Fails exactly one request with status 500 and restores the normal route inside the
        // handler. The second load-more after the failure is therefore expected to append, taking
        // the list from 30 items to 35.
        backend.routes["home/updates"] = { backend.routes["home/updates"] = served; Answer(500, "down", null) }
        pull(a, -400f, toEnd = true)
        Host.waitUntil(500) { false }
        pull(a, -400f, toEnd = true)
        assertTrue(Host.waitUntil { count(a) == 35 })
        // A pull-down refresh must replace the list with the first page, not add to it.
        pull(a, 400f)
        assertTrue(Host.waitUntil { count(a) == 30 })
    }

    @Test
    fun cacheShownAndNon200Kept() {
        val first = start()
        // The cache key is the fragment class's toString followed by comicList, so the key
        // includes the class prefix.
        val key = "${HomeUpdateFragment::class.java}comicList"
        val cached = CacheUtils.load(first, key, object : TypeToken<List<HomeUpdateBean>>() {})
        assertEquals("Comic 30", cached!![29].title)
        // A non-200 answer must be ignored even when it carries data. The new activity keeps the
        // 30 cached items, and the count must not change within a second.
        backend.routes["home/updates"] = { Answer(500, "x", listOf(mapOf("bookId" to 99, "title" to "X"))) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(30, count(a))
        assertFalse(Host.waitUntil(1000) { count(a) != 30 })
    }

    @Test
    fun tapOpensReader() {
        val a = start()
        rv(a).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ComicReadActivityV2::class.java.name, intent.component!!.className)
        assertEquals("2", intent.getStringExtra("comicId"))
        // Position 1 is expected to open comic 2 at chapter 205.
        assertEquals("205", intent.getStringExtra("chapterId"))
    }

    @Test
    fun pullDownPostsOffset() {
        val a = start()
        EventBus.getDefault().register(this)
        pull(a, 400f)
        // Dragging down posts code 125 events carrying a positive Float offset. Dragging up to
        // load more must post none.
        assertTrue(events.isNotEmpty() && events.all { it.code == 125 && it.data as Float > 0 })
        events.clear()
        pull(a, -400f, toEnd = true)
        Host.waitUntil { count(a) == 35 }
        EventBus.getDefault().unregister(this)
        assertEquals(0, events.size)
    }
}
