package reader.mvvm.view.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import org.json.JSONObject
import reader.databinding.DialogTipBinding
import tools.analytics.EventTracker
import tools.dialog.BaseDialog

open class TipDialog(val context: Context, text: String) {
    val binding = DialogTipBinding.inflate(LayoutInflater.from(context))
    val dialog = BaseDialog(context, binding.root, Gravity.CENTER).build()
    var onRightClick: View.OnClickListener? = null
    var onTipsClick: View.OnClickListener? = null
    private var onLeftClick: View.OnClickListener? = null

    init {
        dialog.autoDismiss = false
        binding.tvContent.text = text
        binding.tvContent.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        binding.tvLeft.setOnClickListener { dialog.dismiss(); onLeftClick?.onClick(it) }
        binding.tvRight.setOnClickListener { dialog.dismiss(); onRightClick?.onClick(it) }
        binding.tipGroup.setOnClickListener { dialog.dismiss(); onTipsClick?.onClick(it) }
    }

    fun setOnLeftClick(listener: View.OnClickListener) {
        onLeftClick = listener
    }

    fun show(event: String, comicId: String?) {
        EventTracker.onEventV3("PageShow", JSONObject().put(event, comicId))
        dialog.show()
    }

    fun texts(title: Int, right: Int, left: Int? = null) {
        binding.title.setText(title)
        binding.tvRight.setText(right)
        if (left != null) binding.tvLeft.setText(left)
    }
}
