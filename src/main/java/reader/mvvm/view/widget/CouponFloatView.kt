package reader.mvvm.view.widget

import android.content.Context
import android.util.AttributeSet
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail

class CouponFloatView(context: Context, attrs: AttributeSet?) : DragView(context, attrs) {
    init {
        icon.setBackgroundColor(0xFFFF5722.toInt())
        icon.setTextColor(-1)
        setCloseImageRes(R.mipmap.ic_read_float_close)
    }

    fun show(context: Context, detail: VoucherDetail) {
        icon.text = context.getString(R.string.voucher, detail.title, detail.money.toString())
    }

    fun hide() {
        icon.text = ""
    }
}
