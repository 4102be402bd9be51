/*
 * Lists home updates as rows with a title and a cover that ImageLoader fetches, and reports row
 * clicks with the binding, the item and the current position. setData replaces the whole list and
 * redraws it; addData appends a page and announces only the new rows.
 */
package shared.app.core.mvvm.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.HomeUpdateBean
import shared.app.core.databinding.ItemHomeUpdateBinding
import shared.tools.kit.base.ItemBinder
import tools.util.ImageLoader

class HomeUpdateAdapter(private val context: Context) : RecyclerView.Adapter<HomeUpdateAdapter.Holder>() {
    class Holder(val binding: ItemHomeUpdateBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The adapter owns this list: setData and addData copy elements in, so later changes to the
     * caller's list don't show here.
     */
    private val items = mutableListOf<HomeUpdateBean>()
    var onItemClickListener: ItemBinder.OnItemClickListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<HomeUpdateBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<HomeUpdateBean>) {
        items.addAll(list)
        // The range starts at the old size. With 10 items and 5 added, items.size is 15 and rows
        // 10..14 are announced.
        notifyItemRangeInserted(items.size - list.size, list.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeUpdateBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        // The placeholder goes in first, so a recycled row doesn't keep showing the previous
        // item's cover while the new one loads.
        holder.binding.ivCover.setImageResource(R.drawable.home_cover_placeholder)
        ImageLoader.load(holder.binding.ivCover, item.cover)
        holder.itemView.setOnClickListener {
            // The position is read at click time, so it is correct after inserts; for a row
            // already removed it is RecyclerView.NO_POSITION (-1).
            onItemClickListener?.onItemClick(it, holder.binding, item, holder.bindingAdapterPosition)
        }
    }
}
