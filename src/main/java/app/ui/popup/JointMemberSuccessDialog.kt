package app.ui.popup

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import app.databinding.DialogJointMemberSuccessBinding
import app.ui.util.EventUtil
import base.dialog.CommonDialog
import base.util.ActivityHelper
import base.util.JsonUtils
import com.seldaro.manhua.mvvm.view.activity.JointMemberActivity
import org.json.JSONObject

class JointMemberSuccessDialog(activity: Activity) {

    private lateinit var binding: DialogJointMemberSuccessBinding
    private var dialog: CommonDialog? = null
    var onDismissCallback: (() -> Unit)? = null

    init {
        if (dialog == null) {
            binding = DialogJointMemberSuccessBinding.inflate(activity.layoutInflater)

            val newDialog = CommonDialog(activity, binding.root, Gravity.BOTTOM).apply {
                configure(true, false)
                cancelable = true
                setOnDismissListener { onDismissCallback?.invoke() }
                setCanceledOnTouchOutside(true)
                create()
            }
            dialog = newDialog
        }
        binding.close.setOnClickListener {
            d.d.a.u.a.d(it)
            dialog?.dismiss()
        }
        binding.btnJump.setOnClickListener(JointMemberClick)
    }

    fun show(): JointMemberSuccessDialog {
        dialog?.let {
            EventUtil.eventV3("vipUnionSuccess")
            if (!it.isShowing()) it.show()
        }
        return this
    }

    object JointMemberClick : OnClickListener {
        override fun onClick(v: View) {
            d.d.a.u.a.d(v)
            val map = mutableMapOf("paySuccess" to "paySuccess", "vipUnionSuccess" to "vipUnionSuccess")
            val json = JSONObject(map)
            JsonUtils.addCommonParams(json)
            d.d.a.a.a.onEventV3("pageClick", json)
            ActivityHelper.startActivity(JointMemberActivity::class.java)
        }
    }
}
