/*
 * Builds a bottom-anchored, cancellable dialog when the object is created, and `show()` displays
 * it. The close control dismisses the dialog, and the jump button sends a page-click event and
 * opens `JointMemberActivity`. Every dismissal, whether from the close control, a tap outside or
 * back, goes through the dismiss listener to `onDismissCallback`.
 */
package app.ui.popup

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import app.databinding.DialogJointMemberSuccessBinding
import tools.analytics.EventTracker
import tools.dialog.BaseDialog
import tools.util.ActivityUtil
import tools.util.JsonUtil
import com.seldaro.manhua.mvvm.view.activity.JointMemberActivity
import org.json.JSONObject

class JointMemberSuccessDialog(activity: Activity) {

    private lateinit var binding: DialogJointMemberSuccessBinding
    private var dialog: BaseDialog? = null
    /**
     * This is read at dismiss time, not at construction, so a caller may assign it after building
     * the dialog. When it is null, dismissal runs nothing extra.
     */
    var onDismissCallback: (() -> Unit)? = null

    init {
        if (dialog == null) {
            // The binding is inflated before the `BaseDialog` is built because `binding.root`
            // becomes the dialog's content view.
            binding = DialogJointMemberSuccessBinding.inflate(activity.layoutInflater)

            val newDialog = BaseDialog(activity, binding.root, Gravity.BOTTOM).apply {
                setCancelable(true, false)
                setCancelable(true)
                setOnDismissListener { onDismissCallback?.invoke() }
                setCanceledOnTouchOutside(true)
                build()
            }
            dialog = newDialog
        }
        // The tap is tracked first. The dismiss that follows then fires the dismiss listener,
        // which calls `onDismissCallback`.
        binding.close.setOnClickListener {
            EventTracker.trackClick(it)
            dialog?.dismiss()
        }
        binding.btnJump.setOnClickListener(JointMemberClick)
    }

    fun show(): JointMemberSuccessDialog {
        dialog?.let {
            // The event is recorded on every call, even when the dialog is already showing.
            EventTracker.eventV3("vipUnionSuccess")
            if (!it.isShowing()) it.show()
        }
        return this
    }

    /**
     * This listener holds no state, so one shared object serves every dialog instance.
     */
    object JointMemberClick : OnClickListener {
        override fun onClick(v: View) {
            EventTracker.trackClick(v)
            val map = mutableMapOf("paySuccess" to "paySuccess", "vipUnionSuccess" to "vipUnionSuccess")
            val json = JSONObject(map)
            // The common params are added to the JSON object built from the map before the event
            // is sent.
            JsonUtil.addCommonParams(json)
            EventTracker.onEventV3("pageClick", json)
            ActivityUtil.startActivity(JointMemberActivity::class.java)
        }
    }
}
