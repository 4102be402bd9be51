/*
 * Shows short toasts: plain text, text with an icon drawn above it, or a message on the
 * application context. The last one skips null or empty text.
 */
package reader.mvvm.view.util

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import tools.base.BaseApplication

object ToastUtil {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showWithIcon(context: Context, icon: Int, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).run {
        // The custom TextView replaces the toast's default view, with the icon as its top compound
        // drawable at intrinsic size.
        view = TextView(context).apply { this.text = text; setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0) }
        show()
    }

    fun showMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) show(BaseApplication.instance, msg)
    }
}
