package reader.mvvm.view.dialog.pay

import android.content.Context
import android.view.View
import com.seldaro.manhua.R
import reader.mvvm.view.dialog.TipDialog

class PayResultCheckDialog(context: Context) : TipDialog(context, "") {
    var onCheckClick: () -> Unit = {}

    init {
        texts(R.string.pay_check, R.string.pay_check_button, R.string.close)
        onRightClick = View.OnClickListener { onCheckClick() }
    }

    fun show() = dialog.show()
}
