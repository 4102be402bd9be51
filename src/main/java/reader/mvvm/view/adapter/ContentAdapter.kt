/*
 * Binds each chapter content item to a reader row. Type 1 rows show the ad slot and hide the
 * image; any other type shows the image and loads it from the item's url. Rows are created through
 * ItemContentBinding and recycled by the base adapter.
 */
package reader.mvvm.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import reader.databinding.ItemContentBinding
import tools.base.BaseAdapter
import tools.util.ImageLoader

class ContentAdapter(context: Context) : BaseAdapter<ItemContentBinding, ChapterDetails.Content>() {
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup) = ItemContentBinding.inflate(inflater, parent)

    override fun bind(binding: ItemContentBinding, item: ChapterDetails.Content, position: Int) {
        val ad = item.type == 1
        binding.adSlot.visibility = if (ad) View.VISIBLE else View.GONE
        binding.iv.visibility = if (ad) View.GONE else View.VISIBLE
        // Clearing the drawable first keeps a recycled row from showing the previous item's
        // picture while the new one loads. Ad rows pass a null url.
        binding.iv.setImageDrawable(null)
        ImageLoader.load(binding.iv, if (ad) null else item.url)
    }
}
