/*
 * Robolectric tests for the paging video player PumpkinPlayer, filled with video URLs served by
 * the local backend. Playback and scrolling run on the main looper, so run advances the looper's
 * clock by a set number of milliseconds between steps. The tests read the adapter's video list,
 * PlayerManager's current video and media player, and the state text on a page's view holder.
 */
import android.app.Activity
import android.os.Looper
import backend.FileRoutes
import backend.Host
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.view.widget.video.PumpkinPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shared.comic.app.databinding.ItemVideoBinding
import shared.comic.app.mvvm.view.widget.video.PlayerManager
import shared.comic.app.mvvm.view.widget.video.VideoAdapter
import shared.tools.core.base.ItemBinder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPagerTest {
    private val backend = Host.startBackend()
    private val activity: Activity = PopupShows.activity()
    private val urls = FileRoutes.videoUrls(backend)
    private val player = PumpkinPlayer(activity, null).also { activity.setContentView(it) }
    private val videos get() = (player.adapter as VideoAdapter).videos
    /**
     * Throws if PlayerManager has no media player yet.
     */
    private val playing get() = PlayerManager.getMediaPlayer()!!.isPlaying

    @After
    fun stop() = backend.stop()

    private fun run(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Suppress("UNCHECKED_CAST")
    private fun state(page: Int) =
        (player.findViewHolderForAdapterPosition(page) as ItemBinder<ItemVideoBinding>).binding.tvState.text.toString()

    @Test
    fun onePagePerUrlAndTheFirstPlaysOnceBound() {
        player.set(urls)
        run(300)
        assertEquals(urls, videos.map { it.url })
        assertEquals(urls[0], PlayerManager.getCurrentVideo()!!.url)
        assertTrue(playing)
        assertEquals(Host.str(R.string.video_playing), state(0))
    }

    @Test
    fun settlingOnAnotherPageSwitchesVideos() {
        player.set(urls)
        run(300)
        val events = mutableListOf<String>()
        // The onStop and onPlay hooks record which videos the player stops or starts during a
        // scroll.
        videos[0].onStop = { events += "stop 0" }
        player.smoothScrollToPosition(1)
        run(2000)
        assertEquals(listOf("stop 0"), events)
        assertEquals(urls[1], PlayerManager.getCurrentVideo()!!.url)
        assertEquals(Host.str(R.string.video_playing), state(1))
        videos[1].onStop = { events += "stop 1" }
        videos[1].onPlay = { events += "play 1" }
        // A small scroll back that settles on the same page must neither stop nor restart video 1.
        player.smoothScrollBy(0, -60)
        run(2000)
        assertEquals(listOf("stop 0"), events)
        assertTrue(playing)
    }

    @Test
    fun aShorterListStartsOnItsFirstPage() {
        player.set(urls)
        run(300)
        player.smoothScrollToPosition(2)
        run(3000)
        // The pager was left on page 2, so a two-item list must restart on its first page, and
        // scrolling to page 1 then plays the second URL.
        player.set(urls.take(2))
        run(300)
        player.smoothScrollToPosition(1)
        run(3000)
        assertEquals(urls[1], PlayerManager.getCurrentVideo()!!.url)
    }

    @Test
    fun tapTogglesTheCurrentVideoOnceActive() {
        player.set(urls)
        run(50)
        val page = player.getChildAt(0)
        page.performClick()
        // A tap after only 50 ms, before the player is active, must not start playback.
        assertFalse(PlayerManager.isActive || playing)
        run(300)
        // Once the player is active, each tap toggles between paused and playing.
        page.performClick()
        assertEquals(Host.str(R.string.video_paused), state(0))
        assertFalse(playing)
        page.performClick()
        assertEquals(Host.str(R.string.video_playing), state(0))
        assertTrue(playing)
    }
}
