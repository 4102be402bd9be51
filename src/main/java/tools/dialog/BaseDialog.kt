package tools.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup

open class BaseDialog(context: Context, val view: View, private val gravity: Int) : Dialog(context) {
    /** When true, a tap on the dialog's own view closes it. */
    var autoDismiss = true

    fun setCancelable(cancelable: Boolean, cancelOnTouchOutside: Boolean) {
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelOnTouchOutside)
    }

    fun build(): BaseDialog {
        setContentView(view)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(0))
            setGravity(gravity)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        view.setOnClickListener { if (autoDismiss) dismiss() }
        return this
    }
}
