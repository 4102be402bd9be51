/*
 * Click listener for adapters that report the row's view, binding, item and position.
 */
package shared.tools.kit.base

import android.view.View
import androidx.viewbinding.ViewBinding

interface ItemBinder {
    interface OnItemClickListener {
        fun onItemClick(view: View?, binding: ViewBinding, data: Any, position: Int)
    }
}
