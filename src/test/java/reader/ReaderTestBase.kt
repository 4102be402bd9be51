package reader

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import backend.Backend
import backend.Host
import com.bytedance.msdk.api.v2.ad.GMAdSdk
import com.seldaro.manhua.mvvm.model.bean.Config
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.seldaro.manhua.mvvm.view.utils.ShanYanUtil
import com.shulin.tools.bean.Bean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import reader.data.AppData
import reader.mvvm.view.util.ClickThrottle
import tools.analytics.EventTracker
import tools.event.MessageEvent
import java.time.Duration

abstract class ReaderTestBase {
    lateinit var backend: Backend
    var controller: ActivityController<ComicReadActivityV2>? = null
    val events = mutableListOf<Int>()

    @Subscribe
    fun onEvent(event: MessageEvent<Any>) {
        events.add(event.code)
    }

    @Before
    fun setUp() {
        backend = Host.startBackend()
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
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    fun login() {
        ShanYanUtil.login("test", "code")
        assertTrue(Host.waitUntil { AppData.userInfo != null })
    }

    fun open(chapterId: String? = "102", comicId: String = "1", intent: Intent = Intent()): ComicReadActivityV2 {
        intent.putExtra("comicId", comicId)
        if (chapterId != null) intent.putExtra("chapterId", chapterId)
        controller = Robolectric.buildActivity(ComicReadActivityV2::class.java, intent).setup()
        val a = controller!!.get()
        assertTrue(Host.waitUntil { (a.chapterAdapter?.itemCount ?: 0) > 0 })
        Host.waitUntil(500) { false }
        return a
    }

    fun later(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Host.waitUntil(500) { false }
    }

    fun touch(view: View, vararg ys: Float) {
        ys.forEachIndexed { i, y ->
            val action = if (i == 0) 0 else if (i == ys.size - 1) 1 else 2
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, 100f, y, 0))
        }
    }
}
