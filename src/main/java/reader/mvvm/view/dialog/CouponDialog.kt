package reader.mvvm.view.dialog

import android.content.Context
import android.view.View
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail

class CouponDialog(context: Context, detail: VoucherDetail?) :
    TipDialog(context, context.getString(R.string.voucher, detail?.title, detail?.money.toString())) {
    var closeClick: View.OnClickListener? = null
    var onBtClick: View.OnClickListener? = null

    init {
        texts(R.string.coupon, R.string.use_coupon, R.string.close)
        onRightClick = View.OnClickListener { onBtClick?.onClick(it) }
        setOnLeftClick { closeClick?.onClick(it) }
    }
}
