/*
 * View binding for one video row; it holds the state text that VideoAdapter fills with the URL and
 * later with playing, paused or stopped.
 */
package shared.comic.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R

class ItemVideoBinding(private val root: View) : ViewBinding {
    val tvState: TextView = root.findViewById(R.id.tv_state)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemVideoBinding(inflater.inflate(R.layout.item_video, parent, attach))
    }
}
