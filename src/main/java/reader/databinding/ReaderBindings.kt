/*
 * Hand-written view bindings for the reader screen, its dialogs, two list rows and a loading
 * toast. Each class receives an inflated root and looks up every child view once in its
 * constructor through Binding.find, so a missing id or a view of the wrong type shows up when the
 * binding is built rather than on first use. The companion inflate functions inflate the matching
 * layout without attaching it. Several dialog bindings reuse the same dialog_tip layout and
 * retitle or relabel its views in init.
 */
package reader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R
import com.shulin.tools.widget.nestedscrolling.SpringLayout
import reader.mvvm.view.widget.CouponFloatView
import reader.mvvm.view.widget.DragView
import reader.mvvm.view.widget.ReadRecyclerView

/**
 * Base for the bindings below. getRoot returns the root it was built with. find is generic, so the
 * declared type of each subclass property fixes V, and the cast to that type happens while the
 * subclass field is initialized.
 */
abstract class Binding(private val root: View) : ViewBinding {
    override fun getRoot() = root
    fun <V : View> find(id: Int): V = root.findViewById(id)
}

/**
 * attachToRoot is false, so a parent, when given, only supplies layout params. The dialog or
 * RecyclerView that receives the view attaches it itself.
 */
private fun LayoutInflater.of(layout: Int, parent: ViewGroup? = null) = inflate(layout, parent, false)

/**
 * Binds the reader activity layout: the chapter list inside a spring layout, a night mask, the ad
 * row, the top bar, the progress and brightness panels, the bottom action bar, the comment input
 * and the floating coupon and drag views. Several property names differ from their ids, for
 * example llBrightness reads iv_read_gestures and ivPrevChapter reads tv_read_prev, so trace a
 * view back to the layout by its id.
 */
class ActivityComicReadBinding(root: View) : Binding(root) {
    val rl: View = find(R.id.rl)
    val springLayout: SpringLayout = find(R.id.spring_layout)
    val crrv: ReadRecyclerView = find(R.id.crrv)
    val nightMask: View = find(R.id.night_mask)
    val lyAd: LinearLayout = find(R.id.ly_ad)
    val adContainer: ViewGroup = find(R.id.ad_container)
    val topFl: View = find(R.id.top_fl)
    val ivBack: View = find(R.id.iv_read_back)
    val topTvName: TextView = find(R.id.top_tv_name)
    val ivDetails: View = find(R.id.iv_read_comic_details)
    val ivSetting: View = find(R.id.iv_read_setting)
    val llProgress: View = find(R.id.ll_progress)
    val tvProgress: TextView = find(R.id.tv_progress)
    val sbProgress: SeekBar = find(R.id.sb_progress)
    val clBrightness: View = find(R.id.cl_brightness)
    val ivBrightnessMode: ImageView = find(R.id.iv_brightness_mode)
    val sbBrightness: SeekBar = find(R.id.sb_brightness)
    val ivNightMode: ImageView = find(R.id.iv_night_mode)
    val bottomLl: View = find(R.id.bottom_ll)
    val tvComment: View = find(R.id.tv_read_comment)
    val ivPrevChapter: View = find(R.id.tv_read_prev)
    val llCatalog: View = find(R.id.iv_read_dir)
    val llReadProgress: View = find(R.id.tv_read_progress)
    val llBrightness: View = find(R.id.iv_read_gestures)
    val llReport: View = find(R.id.iv_read_report)
    val ivNextChapter: View = find(R.id.tv_read_next)
    val commentMask: View = find(R.id.comment_mask)
    val flBottom: View = find(R.id.fl_bottom)
    val etComment: EditText = find(R.id.et_comment)
    val tvSend: TextView = find(R.id.tv_read_comment_send)
    val floatCoupon: CouponFloatView = find(R.id.float_coupon)
    val dragView: DragView = find(R.id.drag_view)
    val ivMask: View = find(R.id.rl_read_mask)
    companion object { fun inflate(i: LayoutInflater) = ActivityComicReadBinding(i.of(R.layout.activity_comic_read)) }
}

/**
 * Binds dialog_tip, the generic two-button layout under TipDialog. Its list RadioGroup is empty in
 * code, and callers fill it with their own rows.
 */
class DialogTipBinding(root: View) : Binding(root) {
    val title: TextView = find(R.id.title)
    val tvContent: TextView = find(R.id.tv_content)
    val list: RadioGroup = find(R.id.list)
    val tvLeft: TextView = find(R.id.tv_left)
    val tvRight: TextView = find(R.id.tv_right)
    val tipGroup: View = find(R.id.tip_group)
    companion object { fun inflate(i: LayoutInflater) = DialogTipBinding(i.of(R.layout.dialog_tip)) }
}

/**
 * Uses dialog_tip as a login prompt: init sets the title text and relabels the right button, which
 * is exposed as btnLogin. Every other view keeps what the layout defines.
 */
class DialogLoginBinding(root: View) : Binding(root) {
    val btnLogin: TextView = find(R.id.tv_right)

    init {
        find<TextView>(R.id.title).setText(R.string.login_hint)
        btnLogin.setText(R.string.login)
    }
    companion object { fun inflate(i: LayoutInflater) = DialogLoginBinding(i.of(R.layout.dialog_tip)) }
}

/**
 * Binds the separate dialog_unlock_chapter layout with close, ad, buy and VIP views. These are
 * only looked up here; no listeners are set.
 */
class DialogUnlockChapterBinding(root: View) : Binding(root) {
    val ivClose: View = find(R.id.iv_close)
    val tvTitleTip: TextView = find(R.id.tv_title_tip)
    val numberOfTimes: TextView = find(R.id.number_of_times)
    val tvContent: TextView = find(R.id.tv_content)
    val watchAd: TextView = find(R.id.watch_ad)
    val tvBuyChapter: View = find(R.id.tv_buy_chapter)
    val tvVip: View = find(R.id.tv_vip)
    companion object { fun inflate(i: LayoutInflater) = DialogUnlockChapterBinding(i.of(R.layout.dialog_unlock_chapter)) }
}

/**
 * A second view over dialog_tip. tip_group is read as a TextView and made visible as the close
 * control, title serves as the title tip, and the right button is relabelled to open VIP.
 * tip_group must therefore be a TextView in that layout, or building the binding throws.
 */
class DialogUnlockChapter2Binding(root: View) : Binding(root) {
    val ivClose: TextView = find(R.id.tip_group)
    val ivTop: ImageView = find(R.id.iv_top)
    val tvTitleTip: TextView = find(R.id.title)
    val tvContent: TextView = find(R.id.tv_content)
    val tvOpenVip: TextView = find(R.id.tv_right)

    init {
        ivClose.visibility = View.VISIBLE
        tvOpenVip.setText(R.string.open_vip)
    }
    companion object { fun inflate(i: LayoutInflater) = DialogUnlockChapter2Binding(i.of(R.layout.dialog_tip)) }
}

/**
 * Catalog row, inflated against the RecyclerView parent so that the row's layout params resolve.
 */
class ItemChapterBinding(root: View) : Binding(root) {
    val tvTitle: TextView = find(R.id.tv_title)
    val ivLock: View = find(R.id.iv_lock)
    companion object { fun inflate(i: LayoutInflater, p: ViewGroup) = ItemChapterBinding(i.of(R.layout.item_chapter, p)) }
}

/**
 * Content row with an image and an ad slot; ContentAdapter shows exactly one of the two.
 */
class ItemContentBinding(root: View) : Binding(root) {
    val iv: ImageView = find(R.id.iv)
    val adSlot: View = find(R.id.ad_slot)
    companion object { fun inflate(i: LayoutInflater, p: ViewGroup) = ItemContentBinding(i.of(R.layout.item_content, p)) }
}

/**
 * Loading toast; ToastRemoveListener removes this root from its group after its animation ends.
 */
class ToastLoaddingBinding(root: View) : Binding(root) {
    val ll: View = find(R.id.ll)
    val text: TextView = find(R.id.text)
    companion object { fun inflate(i: LayoutInflater) = ToastLoaddingBinding(i.of(R.layout.toast_loadding)) }
}
