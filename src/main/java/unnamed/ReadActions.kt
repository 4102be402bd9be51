/*
 * Reader actions that work on a ComicReadActivityV2 passed in to them. One function pushes the
 * activity's brightness setting to its window, and a Runnable loads the neighbouring chapter
 * through the view model. A click listener flips either brightness mode or night mode, saves the
 * new value and refreshes the matching icon.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.WindowManager
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2

fun applyBrightness(a: ComicReadActivityV2) {
    val attributes = a.window.attributes
    // Mode 1 maps the stored 0–255 brightness onto the window's 0–1 scale, so 51 gives 0.2. Any
    // other mode hands brightness control back to the system.
    attributes.screenBrightness =
        if (a.brightnessMode == 1) a.brightness / 255.0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    // The attributes must be assigned back for the window to apply the change.
    a.window.attributes = attributes
}

/** 1 loads the chapter after the selected one, 0 the one before. */
class DelayedChapterAction(private val type: Int, private val a: ComicReadActivityV2) : Runnable {
    override fun run() {
        val chapter = (if (type == 1) a.chapterHelper.nextChapter() else a.chapterHelper.previousChapter()) ?: return
        if (type == 1) a.readViewModel.loadNextChapter(chapter.work_id!!, chapter.chapter_id!!)
        else a.readViewModel.loadPreviousChapter(chapter.work_id!!, chapter.chapter_id!!)
    }
}

/** 0 switches the brightness mode, 1 night mode; each is saved. */
class ReadToggleClick(private val type: Int, private val a: ComicReadActivityV2) : View.OnClickListener {
    override fun onClick(v: View) {
        if (type == 0) {
            a.brightnessMode = 1 - a.brightnessMode
            a.getSharedPreferences("brightnessMode", Context.MODE_PRIVATE).edit().putInt("brightnessMode", a.brightnessMode).apply()
            a.updateBrightnessIcon()
            applyBrightness(a)
        } else {
            a.nightMode = !a.nightMode
            a.getSharedPreferences("night", Context.MODE_PRIVATE).edit().putBoolean("night", a.nightMode).apply()
            a.updateNightIcon()
        }
    }
}
