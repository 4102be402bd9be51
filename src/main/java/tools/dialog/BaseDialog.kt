/*
 * Dialog around a given view, placed at a chosen gravity, full width, on a transparent window
 * background. It keeps its own copy of the cancelable flag, so the click handler in build can read
 * it.
 */
package tools.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup

open class BaseDialog(context: Context, val view: View, private val gravity: Int) : Dialog(context) {
    /** When true, a tap on the dialog's own view closes a cancelable dialog. */
    var autoDismiss = true
    private var cancelable = true

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        // Mirrors the flag for the click check in build; the two-argument overload also passes
        // through here.
        cancelable = flag
    }

    fun setCancelable(cancelable: Boolean, cancelOnTouchOutside: Boolean) {
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelOnTouchOutside)
    }

    /**
     * Call before show: this sets the content view and the window's background, gravity and
     * layout.
     */
    fun build(): BaseDialog {
        setContentView(view)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(gravity)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Only taps on the view itself count here; a clickable child handles its own taps, so they
        // don't reach this listener.
        view.setOnClickListener { if (autoDismiss && cancelable) dismiss() }
        return this
    }
}
