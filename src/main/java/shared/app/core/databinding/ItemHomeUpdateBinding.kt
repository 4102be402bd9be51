/*
 * View binding for one home update row; it looks up the cover image and title once, at
 * construction. The adapter passes its parent with attach false, so the row gets the parent's
 * layout params but RecyclerView adds it itself.
 */
package shared.app.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R

class ItemHomeUpdateBinding(private val root: View) : ViewBinding {
    val ivCover: ImageView = root.findViewById(R.id.iv_cover)
    val tvTitle: TextView = root.findViewById(R.id.tv_title)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemHomeUpdateBinding(inflater.inflate(R.layout.item_home_update, parent, attach))
    }
}
