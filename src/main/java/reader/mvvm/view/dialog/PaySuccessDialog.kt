package reader.mvvm.view.dialog

import android.content.Context
import android.view.View
import com.seldaro.manhua.R

class PaySuccessDialog(context: Context, type: Int) : TipDialog(context, "") {
    interface Callback {
        fun onClose()
    }

    var callback: Callback? = null

    init {
        texts(R.string.pay_success, R.string.close)
        onRightClick = View.OnClickListener { callback?.onClose() }
        dialog.setOnCancelListener { callback?.onClose() }
    }

    fun show() = dialog.show()
}
