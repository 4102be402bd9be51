/*
 * Hand-written view bindings for the popup dialogs, the pay panel and its list rows. Each one
 * wraps an inflated root view and looks up its child views once, when the binding is built. The
 * dialog and panel bindings inflate without a parent, so the caller decides where the root goes.
 * The row bindings take the RecyclerView parent and an attach flag, which matches the inflate
 * function that ItemBinder expects.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.ui.widget.ProgressView
import com.seldaro.manhua.R

/**
 * Binding for the dialog_joint_member_success layout; it exposes only the close and btn_jump
 * views, for callers to wire clicks to.
 */
class DialogJointMemberSuccessBinding(private val root: View) : ViewBinding {
    val close: View = root.findViewById(R.id.close)
    val btnJump: View = root.findViewById(R.id.btn_jump)

    override fun getRoot(): View = root

    companion object {
        /**
         * The parent is null and attach is false, so the root is returned detached and the caller
         * owns where it is added, for example as a dialog's content.
         */
        fun inflate(inflater: LayoutInflater) =
            DialogJointMemberSuccessBinding(inflater.inflate(R.layout.dialog_joint_member_success, null, false))
    }
}

class DialogVersionBinding(private val root: View) : ViewBinding {
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvTitleSub: TextView = root.findViewById(R.id.tv_title_sub)
    val tvContent: TextView = root.findViewById(R.id.tv_content)
    val v: View = root.findViewById(R.id.v)
    val tv0: TextView = root.findViewById(R.id.tv_0)
    val tv1: TextView = root.findViewById(R.id.tv_1)
    val copy: TextView = root.findViewById(R.id.copy)
    /**
     * pv is this program's horizontal ProgressView, whose setPosition assigns its progress; the
     * progress TextView beside it is a separate label.
     */
    val pv: ProgressView = root.findViewById(R.id.pv)
    val progress: TextView = root.findViewById(R.id.progress)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogVersionBinding(inflater.inflate(R.layout.dialog_version, null, false))
    }
}

class PanelPayBinding(private val root: View) : ViewBinding {
    val rv: RecyclerView = root.findViewById(R.id.rv)
    val storyRv: RecyclerView = root.findViewById(R.id.story_rv)
    val otherRv: RecyclerView = root.findViewById(R.id.other_rv)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater) = PanelPayBinding(inflater.inflate(R.layout.panel_pay, null, false))
    }
}

class ItemPayBinding(private val root: View) : ViewBinding {
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvPrice: TextView = root.findViewById(R.id.tv_price)

    override fun getRoot(): View = root

    companion object {
        /**
         * Rows are inflated against the RecyclerView so their layout params resolve; ItemBinder
         * always passes attach as false, because RecyclerView adds rows itself.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemPayBinding(inflater.inflate(R.layout.item_pay, parent, attach))
    }
}

class ItemStoryBinding(private val root: View) : ViewBinding {
    val tvText: TextView = root.findViewById(R.id.tv_text)
    val gMark: View = root.findViewById(R.id.g_mark)
    val ivCheck: View = root.findViewById(R.id.iv_check)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemStoryBinding(inflater.inflate(R.layout.item_story, parent, attach))
    }
}
