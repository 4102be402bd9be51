// AppStart's popup and video cases (the host's part): each opened on a plain activity as its caller would.
import android.app.Activity
import android.os.Looper
import android.view.View
import app.ui.adapter.item.StoryMarkItem
import app.ui.adapter.item.StoryOtherItem
import app.ui.popup.JointMemberSuccessDialog
import app.ui.popup.PayPanel
import app.ui.popup.VersionUpdateDialog
import backend.Backend
import backend.FileRoutes
import backend.Host
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.PayItem
import com.seldaro.manhua.mvvm.model.bean.Version
import com.seldaro.manhua.mvvm.view.widget.video.PumpkinPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tools.util.ActivityUtil
import java.time.Duration

object PopupShows {
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { ActivityUtil.addActivity(it) }

    fun version(backend: Backend, type: Int) = Version().apply {
        title = "Version 2.1.0"
        subtitle = "New version"
        content = "Faster pages"
        this.type = type
        url = backend.baseUrl() + "files/manhua.apk"
        versionName = "2.1.0"
        apkSize = FileRoutes.FILE_SIZE.toLong()
    }

    fun payPanel(activity: Activity): PayPanel {
        val stories = listOf("Bonus: 10 coins", "Bonus: no ads").mapIndexed { i, t ->
            PayItem.storyExt().apply { id = "s$i"; text = t }
        }
        val items = listOf("30 coins", "68 coins", "VIP month").mapIndexed { i, t ->
            PayItem().apply { id = "$i"; title = t; price = "¥${6 * (i + 1)}"; story_ext = stories[i / 2] }
        }
        return PayPanel(activity, items, listOf(StoryOtherItem(stories[0]), StoryMarkItem(stories[1])))
            .also { activity.setContentView(it.binding.root) }
    }

    fun open(name: String, backend: Backend): Activity {
        val activity = activity()
        when (name) {
            "joint" -> JointMemberSuccessDialog(activity).show()
            "version" -> VersionUpdateDialog(activity, version(backend, 2)).dialog.findViewById<View>(R.id.tv_1).performClick()
            "paypanel" -> {
                val rv = payPanel(activity).binding.rv
                Host.waitUntil { rv.childCount > 0 }
                rv.getChildAt(0).performClick()
            }
            "video" -> {
                val player = PumpkinPlayer(activity, null).also { activity.setContentView(it) }
                player.set(FileRoutes.videoUrls(backend))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
        }
        return activity
    }
}
