package reader.mvvm.view.dialog

import android.content.Context
import android.widget.CheckBox
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2

class ReadSettingDialog(context: Context) : TipDialog(context, "") {
    init {
        val reader = context as ComicReadActivityV2
        binding.title.setText(R.string.read_setting)
        for ((text, button) in listOf(R.string.read_night to reader.binding.ivNightMode, R.string.read_manual_brightness to reader.binding.ivBrightnessMode)) {
            val box = CheckBox(context)
            box.setText(text)
            box.setOnClickListener { button.performClick() }
            binding.list.addView(box)
        }
        dialog.setOnShowListener {
            (binding.list.getChildAt(0) as CheckBox).isChecked = reader.nightMode
            (binding.list.getChildAt(1) as CheckBox).isChecked = reader.brightnessMode == 1
        }
    }
}
