/*
 * Base RecyclerView adapter over items of type T. Subclasses create and fill each row's binding;
 * the adapter wires row clicks to the listener. setData replaces every item and redraws; addData
 * appends and announces only the new range.
 */
package tools.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseAdapter<B : ViewBinding, T> : RecyclerView.Adapter<BaseAdapter.Holder<B>>() {
    interface OnItemClickListener<B, T> {
        fun onItemClick(view: View, itemBinding: B, data: T, position: Int)
    }

    class Holder<B : ViewBinding>(val binding: B) : RecyclerView.ViewHolder(binding.root)

    /**
     * Public and mutable; changing it directly skips the adapter notifications that setData and
     * addData send.
     */
    val items = mutableListOf<T>()
    var onItemClickListener: OnItemClickListener<B, T>? = null

    abstract fun createBinding(inflater: LayoutInflater, parent: ViewGroup): B

    abstract fun bind(binding: B, item: T, position: Int)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(createBinding(LayoutInflater.from(parent.context), parent))

    override fun onBindViewHolder(holder: Holder<B>, position: Int) {
        val item = items[position]
        bind(holder.binding, item, position)
        // Each bind sets a new listener, replacing the one from the row's previous item.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, holder.binding, item, position) }
    }

    fun setData(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<T>) {
        items.addAll(list)
        // The range starts at the old size. With 8 items and 4 added, items.size is 12 and
        // positions 8..11 are announced.
        notifyItemRangeInserted(items.size - list.size, list.size)
    }
}
