/*
 * Detects the soft keyboard on every global layout by subtracting the bottom of the window's
 * visible frame from the root view height. A gap of more than a quarter of the root height counts
 * as shown: with a 2000 px root and a frame bottom of 1200, the 800 px gap exceeds 500 and
 * onShow(800) fires. The shown flag makes listeners fire only when the state changes.
 */
package reader.mvvm.view.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View

class KeyboardStateHelper(private val activity: Activity, private val view: View) {
    interface Listener {
        fun onShow(height: Int)
        fun onHide()
    }

    private var shown = false

    fun setListener(listener: Listener) {
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            activity.window.decorView.getWindowVisibleDisplayFrame(frame)
            val keyboard = view.rootView.height - frame.bottom
            if (keyboard > view.rootView.height / 4 != shown) {
                shown = !shown
                if (shown) listener.onShow(keyboard) else listener.onHide()
            }
        }
    }
}
