package app.ui.popup

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import app.databinding.DialogJointMemberSuccessBinding
import tools.analytics.EventTracker
import tools.analytics.EventTracker as EventUtil
import tools.dialog.BaseDialog as CommonDialog
import tools.util.ActivityUtil as ActivityHelper
import tools.util.JsonUtil as JsonUtils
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
                setCancelable(true, false)
                setCancelable(true)
                setOnDismissListener { onDismissCallback?.invoke() }
                setCanceledOnTouchOutside(true)
                build()
            }
            dialog = newDialog
        }
        binding.close.setOnClickListener {
            EventTracker.trackClick(it)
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
            EventTracker.trackClick(v)
            val map = mutableMapOf("paySuccess" to "paySuccess", "vipUnionSuccess" to "vipUnionSuccess")
            val json = JSONObject(map)
            JsonUtils.addCommonParams(json)
            EventTracker.onEventV3("pageClick", json)
            ActivityHelper.startActivity(JointMemberActivity::class.java)
        }
    }
}
