/*
 * Two payment dialogs on TipDialog. PayDialog needs setCounters before setPayItem, because
 * setPayItem builds one clickable row per stored counter. Each row passes onPayClick the counter
 * type, the item id or an empty string, and the counter's mini app id and path.
 * PayResultCheckDialog offers to check a payment again and calls onCheckClick after it closes.
 */
package reader.mvvm.view.dialog.pay

import android.content.Context
import android.view.View
import android.widget.TextView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.CheckoutCounter
import com.seldaro.manhua.mvvm.model.bean.PayItem
import reader.mvvm.view.dialog.TipDialog

class PayDialog(context: Context) : TipDialog(context, "") {
    var onPayClick: (Int, String, String, String) -> Unit = { _, _, _, _ -> }
    private var counters: List<CheckoutCounter> = emptyList()

    fun setCounters(list: List<CheckoutCounter>) { counters = list }

    fun setPayItem(item: PayItem?) {
        binding.title.text = context.getString(R.string.pay_title, item?.title, item?.price)
        // Clears old rows, so setPayItem can be called again for another item.
        binding.list.removeAllViews()
        for (counter in counters) {
            val row = TextView(context)
            row.text = counter.name
            // Padding values are raw pixels, not dp.
            row.setPadding(48, 32, 48, 32)
            row.setOnClickListener { onPayClick(counter.type, item?.id ?: "", counter.mini_app_id, counter.path) }
            binding.list.addView(row)
        }
    }

    fun dismiss() = dialog.dismiss()
}

class PayResultCheckDialog(context: Context) : TipDialog(context, "") {
    var onCheckClick: () -> Unit = {}

    init {
        texts(R.string.pay_check, R.string.refresh, R.string.close)
        onRightClick = View.OnClickListener { onCheckClick() }
    }
}
