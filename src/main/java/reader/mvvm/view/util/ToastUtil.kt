package reader.mvvm.view.util

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import tools.base.BaseApplication

object ToastUtil {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showWithIcon(context: Context, icon: Int, text: String) {
        val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        val view = TextView(context)
        view.text = text
        view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        toast.view = view
        toast.show()
    }

    fun showMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) show(BaseApplication.instance, msg)
    }
}
