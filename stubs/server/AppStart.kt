// The app's start in its host: Robolectric runs the launcher activity against the backend stand-in
// and prints the texts on screen. Run: mvn -B test -Dtest=AppStart [-Dshow=NAME] (see README).
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import backend.Host
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.seldaro.manhua.mvvm.view.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val backend = Host.startBackend()
        try {
            val activity = when (val show = System.getProperty("show") ?: "home") {
                "home" -> Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
                    Host.waitUntil { (it.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount ?: 0) > 0 }
                }
                "reader" -> {
                    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                    val rv = home.findViewById<RecyclerView>(R.id.rv)
                    Host.waitUntil { rv.childCount > 0 }
                    rv.getChildAt(0).performClick()
                    val intent = shadowOf(home).nextStartedActivity
                    println("== tapped ${Host.texts(rv.getChildAt(0))}: ${intent.extras}")
                    Robolectric.buildActivity(ComicReadActivityV2::class.java, intent).setup().get().also {
                        Host.waitUntil { (it.contentAdapter?.itemCount ?: 0) > 0 }
                        Host.waitUntil(1500) { false }
                    }
                }
                "joint", "version", "paypanel", "video" -> PopupShows.open(show, backend).also { Host.waitUntil(3000) { false } }
                else -> error("unknown -Dshow")
            }
            shadowOf(Looper.getMainLooper()).idle()
            println("== on screen ==")
            Host.texts(activity).forEach { println(it) }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Host.texts(it.window!!.decorView).forEach(::println) }
        } finally {
            backend.stop()
        }
    }
}
