package reader.mvvm.view.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.PayItem
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import reader.data.AppData

class UnlockChapterDialog(private val activity: ComicReadActivityV2) : TipDialog(activity, "") {
    var onWatchAd: () -> Unit = {}
    var onBuy: () -> Unit = {}
    var position = 0
    var chapter: ChapterList? = null
    var voucher: VoucherDetail? = null
    private val autoBuy = CheckBox(activity)
    private val coMember = CheckBox(activity)

    init {
        texts(R.string.buy_chapter, R.string.buy_chapter, R.string.unlock_watch_ad)
        onRightClick = View.OnClickListener { onBuy() }
        setOnLeftClick { onWatchAd() }
        autoBuy.setText(R.string.auto_buy)
        autoBuy.setOnClickListener {
            activity.autoBuy = autoBuy.isChecked
            activity.autoBuyMode = if (autoBuy.isChecked) 1 else 0
            activity.autoBuyChanged = true
        }
        coMember.setText(R.string.co_member_auto_buy)
        coMember.setOnClickListener { activity.coMemberAutoBuy = coMember.isChecked }
    }

    fun show() {
        binding.title.text = activity.getString(R.string.unlock_price, chapter?.title, chapter?.price ?: 0, activity.userInfo?.score ?: 0)
        refreshVoucher()
        binding.list.removeAllViews()
        AppData.payItems?.forEachIndexed { i, item ->
            val button = RadioButton(activity)
            button.id = i + 1
            button.text = activity.getString(R.string.pay_title, item.title, item.price)
            binding.list.addView(button)
        }
        binding.list.check(1)
        autoBuy.isChecked = activity.autoBuy
        binding.list.addView(autoBuy)
        coMember.visibility = if (AppData.config.coMember == "1") View.VISIBLE else View.GONE
        binding.list.addView(coMember)
        dialog.show()
    }

    fun refreshVoucher() {
        val detail = voucher
        binding.tvContent.text = if (detail == null) "" else activity.getString(R.string.voucher, detail.title, detail.money.toString())
        binding.tvContent.visibility = if (detail == null) View.GONE else View.VISIBLE
    }

    fun getPayItem(): PayItem? = AppData.payItems?.getOrNull(binding.list.checkedRadioButtonId - 1)

    fun pay() = activity.payViewModel.getCheckoutCounter(getPayItem()?.id)
}
