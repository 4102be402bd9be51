package reader.mvvm.view.dialog

import android.content.Context
import android.view.View
import com.seldaro.manhua.R

class CoMemberDialog(context: Context) : TipDialog(context, "") {
    var onRefresh: () -> Unit = {}

    init {
        texts(R.string.co_member, R.string.refresh)
        onRightClick = View.OnClickListener { onRefresh() }
    }

    fun show() = dialog.show()
}
