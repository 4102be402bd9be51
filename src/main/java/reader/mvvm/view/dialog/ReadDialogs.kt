/*
 * Dialogs of the reading screen, most built on TipDialog, which wraps one dialog_tip layout in a
 * centered BaseDialog with left, right and tip actions. Subclasses set title and button texts
 * through texts and attach onRightClick or the left hook in init. Several cast their context to
 * ComicReadActivityV2 and call into it, so they must be created from that activity.
 * ChapterCatalogDialog builds its own bottom sheet, and its adapter's selected position also
 * drives the previous and next lookup. UnlockChapterDialog fills the tip's RadioGroup from
 * AppData.payItems and hands the choice to the activity's pay view model.
 */
package reader.mvvm.view.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.PayItem
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import org.json.JSONObject
import reader.data.AppData
import reader.databinding.DialogTipBinding
import reader.databinding.ItemChapterBinding
import tools.analytics.EventTracker
import tools.base.BaseAdapter
import tools.dialog.BaseDialog

/**
 * Base for the dialogs here. Empty text hides the content line.
 */
open class TipDialog(val context: Context, text: String) {
    val binding = DialogTipBinding.inflate(LayoutInflater.from(context))
    val dialog = BaseDialog(context, binding.root, Gravity.CENTER).build()
    var onRightClick: View.OnClickListener? = null
    var onTipsClick: View.OnClickListener? = null
    private var onLeftClick: View.OnClickListener? = null

    init {
        // With autoDismiss off, the dialog closes only through the handlers below or a cancel.
        // Each handler dismisses first and then calls its listener, so a listener that opens
        // another dialog runs after this one is gone.
        dialog.autoDismiss = false
        binding.tvContent.text = text
        binding.tvContent.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        binding.tvLeft.setOnClickListener { dialog.dismiss(); onLeftClick?.onClick(it) }
        binding.tvRight.setOnClickListener { dialog.dismiss(); onRightClick?.onClick(it) }
        binding.tipGroup.setOnClickListener { dialog.dismiss(); onTipsClick?.onClick(it) }
    }

    fun setOnLeftClick(listener: View.OnClickListener) { onLeftClick = listener }

    open fun show() = dialog.show()

    /**
     * Logs PageShow with the event name as key and the comic id as value. JSONObject.put with a
     * null value removes the key, so a null comicId leaves an empty object.
     */
    fun show(event: String, comicId: String?) {
        EventTracker.onEventV3("PageShow", JSONObject().put(event, comicId))
        dialog.show()
    }

    /**
     * Takes string resource ids. A null left keeps whatever text the layout gives the left button.
     */
    fun texts(title: Int, right: Int, left: Int? = null) {
        binding.title.setText(title)
        binding.tvRight.setText(right)
        if (left != null) binding.tvLeft.setText(left)
    }
}

/**
 * onRefresh runs after the dialog has closed, because the right handler dismisses first.
 */
class CoMemberDialog(context: Context) : TipDialog(context, "") {
    var onRefresh: () -> Unit = {}

    init {
        texts(R.string.co_member, R.string.refresh)
        onRightClick = View.OnClickListener { onRefresh() }
    }
}

/**
 * callback.onClose runs from the right button and from a cancel by back press or outside touch.
 * dismiss() does not fire the cancel listener, so a right click calls onClose once.
 */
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
}

/**
 * The right button calls the activity's unlockHelper.pay. The context must be ComicReadActivityV2,
 * or the cast throws on click.
 */
class VipComicDialog(context: Context, comicId: String) : TipDialog(context, "") {
    init {
        texts(R.string.vip_comic, R.string.open_vip)
        onRightClick = View.OnClickListener { (context as ComicReadActivityV2).unlockHelper.pay() }
    }
}

/**
 * onConfirm is a delegate to the inherited onRightClick. The dialog shows itself from init, so the
 * caller sets onConfirm and onClose right after construction. The left button closes the dialog
 * and then runs onClose.
 */
class NewUserGiftDialog(context: Context) : TipDialog(context, "") {
    var onConfirm by this::onRightClick
    var onClose: View.OnClickListener? = null

    init {
        texts(R.string.new_user_gift, R.string.receive, R.string.close)
        setOnLeftClick { onClose?.onClick(it) }
        dialog.show()
    }
}

/**
 * onBtClick is a delegate to onRightClick. closeClick runs from the left button after the dialog
 * closes.
 */
class CouponDialog(context: Context, detail: VoucherDetail?) :
    TipDialog(context, context.getString(R.string.voucher, detail?.title, detail?.money.toString())) {
    var closeClick: View.OnClickListener? = null
    var onBtClick by this::onRightClick

    init {
        texts(R.string.coupon, R.string.use_coupon, R.string.close)
        setOnLeftClick { closeClick?.onClick(it) }
    }
}

/**
 * The buttons call performClick on the reader's night-mode and brightness icons, so the listeners
 * already set on those icons do the work.
 */
class ReadSettingDialog(context: Context) : TipDialog(context, "") {
    init {
        val reader = (context as ComicReadActivityV2).binding
        texts(R.string.read_setting, R.string.read_night, R.string.read_brightness)
        onRightClick = View.OnClickListener { reader.ivNightMode.performClick() }
        setOnLeftClick { reader.ivBrightnessMode.performClick() }
    }
}

class ChapterCatalogDialog(context: Context) {
    /**
     * Catalog adapter. The selected row's title gets a highlight color and the others a dark one.
     * The lock shows only for a chapter with status 1 that is not bought (is_buy 0).
     */
    class Adapter : BaseAdapter<ItemChapterBinding, ChapterList>() {
        var selectedPosition = 0
            private set

        /**
         * Redraws only the old and new rows. The old row is notified before the move so it loses
         * its highlight. position is not checked against the item count.
         */
        fun setSelectedPosition(position: Int) {
            notifyItemChanged(selectedPosition)
            selectedPosition = position
            notifyItemChanged(position)
        }

        override fun createBinding(inflater: LayoutInflater, parent: ViewGroup) = ItemChapterBinding.inflate(inflater, parent)

        override fun bind(binding: ItemChapterBinding, item: ChapterList, position: Int) {
            binding.tvTitle.text = item.title
            binding.tvTitle.setTextColor(if (position == selectedPosition) 0xFFFF5722.toInt() else 0xFF333333.toInt())
            binding.ivLock.visibility = if (item.status == 1 && item.is_buy == 0) View.VISIBLE else View.GONE
        }
    }

    val adapter = Adapter()
    private val title = TextView(context)
    private val list = RecyclerView(context)
    val dialog: BaseDialog

    init {
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)
        root.addView(title)
        // The list is fixed at 400 dp, converted by screen density: at density 3.0 it is 1200 px
        // tall.
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, (400 * context.resources.displayMetrics.density).toInt())
        dialog = BaseDialog(context, root, Gravity.BOTTOM).build()
    }

    fun setComic(comic: Comic?) { title.text = comic?.title }

    fun setChapters(chapters: List<ChapterList>) = adapter.setData(chapters)

    /**
     * -1 when no chapter has that id.
     */
    fun indexOf(chapterId: String) = adapter.items.indexOfFirst { it.chapter_id == chapterId }

    /**
     * getOrNull gives null at the ends. With selection 0, previousChapter looks up index -1 and
     * returns null; nextChapter does the same past the last item.
     */
    fun previousChapter() = adapter.items.getOrNull(adapter.selectedPosition - 1)

    fun nextChapter() = adapter.items.getOrNull(adapter.selectedPosition + 1)

    fun show() {
        // Scrolls before showing, so the current chapter is in view when the sheet opens.
        list.scrollToPosition(adapter.selectedPosition)
        dialog.show()
    }
}

/**
 * Holds the chapter, voucher and position that the activity sets before show. Right buys and left
 * watches an ad, each after the dialog closes. The checkboxes write straight to the activity. Auto
 * buy sets autoBuy and autoBuyMode 1 or 0, and marks autoBuyChanged. Co-member sets
 * coMemberAutoBuy.
 */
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

    override fun show() {
        // Formats the chapter title, its price and the user's score; a missing price or score
        // shows as 0.
        binding.title.text = activity.getString(R.string.unlock_price, chapter?.title, chapter?.price ?: 0, activity.userInfo?.score ?: 0)
        refreshVoucher()
        // The list is rebuilt on every show. The two checkboxes are kept across shows, and a view
        // that still has a parent cannot be added again, so clearing first is required.
        binding.list.removeAllViews()
        AppData.payItems?.forEachIndexed { i, item ->
            val button = RadioButton(activity)
            // Radio ids are index + 1, so 0 is never used. With three pay items the ids are 1, 2
            // and 3, check(1) selects the first, and the two checkboxes follow.
            button.id = i + 1
            button.text = activity.getString(R.string.pay_title, item.title, item.price)
            binding.list.addView(button)
        }
        binding.list.check(1)
        autoBuy.isChecked = activity.autoBuy
        binding.list.addView(autoBuy)
        // The co-member box is added every time but visible only when config coMember is "1".
        coMember.visibility = if (AppData.config.coMember == "1") View.VISIBLE else View.GONE
        binding.list.addView(coMember)
        dialog.show()
    }

    fun refreshVoucher() {
        val detail = voucher
        binding.tvContent.text = if (detail == null) "" else activity.getString(R.string.voucher, detail.title, detail.money.toString())
        binding.tvContent.visibility = if (detail == null) View.GONE else View.VISIBLE
    }

    /**
     * Subtracts 1 to turn the checked id back into an index. With nothing checked the id is -1 and
     * the index -2, getOrNull gives null, and the first item is used. The result is null only when
     * payItems is null or empty.
     */
    fun getPayItem(): PayItem? = AppData.payItems?.let { it.getOrNull(binding.list.checkedRadioButtonId - 1) ?: it.firstOrNull() }

    /**
     * A null id is passed on when no pay item is available.
     */
    fun pay() = activity.payViewModel.getCheckoutCounter(getPayItem()?.id)
}
