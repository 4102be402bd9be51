package reader.mvvm.view.util

import android.content.Context
import android.widget.Toast
import tools.base.BaseApplication

object ToastUtil {
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(msg: String?) {
        if (!msg.isNullOrEmpty()) show(BaseApplication.instance, msg)
    }
}
