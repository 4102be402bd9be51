/*
 * Generic RecyclerView adapter over a list, set up with an inflate function, a bind function, one
 * selected position and an optional click listener. select repaints the old and new rows, and bind
 * receives true only for the row whose position equals selected.
 */
package base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import shared.tools.core.base.ItemBinder as Holder

class ItemBinder<B : ViewBinding, T>(
    var items: List<T>,
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> B,
    private val bind: (B, T, Boolean) -> Unit,
) : RecyclerView.Adapter<Holder<B>>() {
    var listener: OnItemClickListener<B, T>? = null
    /**
     * NO_POSITION (-1) means nothing is selected. Only select changes this value, and it does not
     * check it against the list size.
     */
    var selected = RecyclerView.NO_POSITION
        private set

    interface OnItemClickListener<B, T> {
        fun onItemClick(v: View?, binding: B, item: T, pos: Int)
    }

    fun select(pos: Int) {
        if (selected != RecyclerView.NO_POSITION) notifyItemChanged(selected)
        selected = pos
        notifyItemChanged(pos)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder<B>, position: Int) {
        val item = items[position]
        bind(holder.binding, item, position == selected)
        // The position is read through bindingAdapterPosition at click time, so it follows moves;
        // item is the one captured at bind time.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(it, holder.binding, item, holder.bindingAdapterPosition)
        }
    }
}
