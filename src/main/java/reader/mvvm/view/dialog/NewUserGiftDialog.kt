package reader.mvvm.view.dialog

import android.content.Context
import android.view.View
import com.seldaro.manhua.R

class NewUserGiftDialog(context: Context) : TipDialog(context, "") {
    var onConfirm: View.OnClickListener? = null
    var onClose: View.OnClickListener? = null

    init {
        texts(R.string.new_user_gift, R.string.receive, R.string.close)
        onRightClick = View.OnClickListener { onConfirm?.onClick(it) }
        setOnLeftClick { onClose?.onClick(it) }
        dialog.show()
    }
}
