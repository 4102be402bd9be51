/*
 * Generic view holder that keeps a row's view binding, plus the listener VideoAdapter calls to
 * toggle playback for a tapped row.
 */
package shared.tools.core.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class ItemBinder<B : ViewBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root) {
    interface ItemClickListener {
        fun togglePlayback(v: View?, binding: Any?, data: Any?, position: Int)
    }
}
