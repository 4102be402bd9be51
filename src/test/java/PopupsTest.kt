/*
 * Robolectric tests for app dialogs: the joint-member success sheet, the version update dialog and
 * the pay panel. Each dialog is built on an activity from PopupShows against a local backend. The
 * tests check tracking events, started intents, clipboard and toast output, and dialog visibility.
 * The download test swaps the server's dispatcher for one broken response to drive the retry path,
 * and apk is the file the update dialog saves in the downloads directory.
 */
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.ui.popup.JointMemberSuccessDialog
import app.ui.popup.VersionUpdateDialog
import backend.FileRoutes
import backend.Host
import base.util.AppUtils
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.view.activity.JointMemberActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tools.analytics.EventTracker
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PopupsTest {
    private val backend = Host.startBackend()
    private val activity = PopupShows.activity()
    private val apk get() = File(AppUtils.getDirPath(activity, Environment.DIRECTORY_DOWNLOADS), "qhmh-2.1.0.apk")

    @After
    fun stop() = backend.stop()

    /**
     * In these tests, type 2 gives an update that cannot be dismissed and type 1 gives one that
     * can.
     */
    private fun version(type: Int) = VersionUpdateDialog(activity, PopupShows.version(backend, type)).dialog

    private fun View.text(id: Int): TextView = findViewById(id)

    /**
     * Reads the next activity started from the test activity, so each call consumes one started
     * intent. An install is expected to be an apk MIME type with a content URI.
     */
    private fun assertInstallStarted() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
    }

    @Test
    fun jointMemberSuccessTracksAndOpensJointMember() {
        var dismissed = false
        JointMemberSuccessDialog(activity).show().onDismissCallback = { dismissed = true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        // Showing the dialog alone must already log vipUnionSuccess, before any click.
        assertEquals("vipUnionSuccess", EventTracker.events.last().first)
        dialog.findViewById<View>(R.id.btn_jump).performClick()
        val (name, params) = EventTracker.events.last()
        assertEquals("pageClick" to "android", name to params!!.getString("platform"))
        assertEquals(JointMemberActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        dialog.findViewById<View>(R.id.close).performClick()
        // Dismissal is posted to the main looper, so the looper must be drained before the
        // callback flag and isShowing are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dismissed && !dialog.isShowing)
    }

    @Test
    fun forcedVersionCannotBeCancelledAndCopiesTheLink() {
        val dialog = version(2)
        val root = dialog.window!!.decorView
        assertEquals(listOf("Version 2.1.0", "New version"), Host.texts(root).take(2))
        // Neither back nor a tap on the dialog's view may close a forced update, and its cancel
        // button tv_0 stays hidden.
        dialog.onBackPressed()
        dialog.view.performClick()
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, root.text(R.id.tv_0).visibility)
        // Copy must put a link on the clipboard, show the success toast and open that same link in
        // a view intent.
        root.text(R.id.copy).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(Host.str(R.string.copy_group_success), ShadowToast.getTextOfLatestToast())
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to clip, browse.action to browse.dataString)
    }

    @Test
    fun unforcedVersionCancels() {
        val dialog = version(1)
        dialog.window!!.decorView.text(R.id.tv_0).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun partialApkIsDeletedAndAFailedDownloadRetriedThenADownloadedOneInstallsAtOnce() {
        // A 10-byte file is shorter than the expected size, so opening the dialog must delete it
        // and offer upgrade rather than install.
        apk.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(10))
        val dialog = version(1)
        val root = dialog.window!!.decorView
        assertFalse(apk.exists())
        assertEquals(Host.str(R.string.upgrade), root.text(R.id.tv_1).text)
        val files = backend.server.dispatcher
        // This one-shot dispatcher sends 50,000 bytes while announcing the full
        // FileRoutes.FILE_SIZE length. It then disconnects mid-body and puts the original
        // dispatcher back, so only the first download fails.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(ByteArray(50_000)))
                .setHeader("Content-Length", FileRoutes.FILE_SIZE).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                .also { backend.server.dispatcher = files }
        }
        root.text(R.id.tv_1).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.pv).visibility)
        // After the failure the upgrade button returns, cancel shows again and the progress view
        // hides. The second click downloads the whole file, closes the dialog and starts the
        // install.
        assertTrue(Host.waitUntil { root.text(R.id.tv_1).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE to View.GONE, root.text(R.id.tv_0).visibility to root.findViewById<View>(R.id.pv).visibility)
        root.text(R.id.tv_1).performClick()
        assertTrue(Host.waitUntil { !dialog.isShowing })
        assertEquals("100%" to FileRoutes.FILE_SIZE.toLong(), root.text(R.id.progress).text to apk.length())
        assertInstallStarted()

        // With the complete file present, a new dialog offers install, installs at once, closes
        // itself and keeps the file.
        val again = version(1)
        val install = again.window!!.decorView.text(R.id.tv_1)
        assertEquals(Host.str(R.string.install), install.text)
        install.performClick()
        assertInstallStarted()
        assertFalse(again.isShowing || !apk.exists())
    }

    @Test
    fun nullVersionShowsNothing() {
        assertFalse(VersionUpdateDialog(activity, null).dialog.isShowing)
    }

    @Test
    fun payItemSelectsAndMarksStories() {
        val panel = PopupShows.payPanel(activity)
        val rv = panel.binding.rv
        // A lambda, so the binding of story item 1 is read fresh after each rebind.
        val mark = { panel.storyAdapter.items[1].binding!! }
        Host.waitUntil { rv.childCount == 3 }
        rv.getChildAt(2).performClick()
        Host.waitUntil { rv.getChildAt(2).text(R.id.tv_title).text == "✓ VIP month" }
        assertFalse((rv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations)
        assertEquals(View.GONE, panel.binding.otherRv.visibility)
        assertEquals(View.GONE to View.VISIBLE, mark().gMark.visibility to mark().ivCheck.visibility)
        rv.getChildAt(0).performClick()
        // Tapping item 0 must fill otherRv with coin packs and their prices and switch the mark on
        // story item 1 back.
        assertTrue(Host.waitUntil { Host.texts(panel.binding.otherRv) == listOf("30 coins", "¥6", "68 coins", "¥12") })
        assertEquals(View.VISIBLE to View.GONE, mark().gMark.visibility to mark().ivCheck.visibility)
    }
}
