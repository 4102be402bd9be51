package reader.mvvm.view.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.Comic
import reader.databinding.ItemChapterBinding
import tools.base.BaseAdapter
import tools.dialog.BaseDialog

class ChapterCatalogDialog(context: Context) {
    class Adapter : BaseAdapter<ItemChapterBinding, ChapterList>() {
        var selectedPosition = 0
            private set

        fun setSelectedPosition(position: Int) {
            notifyItemChanged(selectedPosition)
            selectedPosition = position
            notifyItemChanged(position)
        }

        override fun createBinding(inflater: LayoutInflater, parent: ViewGroup) = ItemChapterBinding.inflate(inflater, parent)

        override fun bind(binding: ItemChapterBinding, item: ChapterList, position: Int) {
            binding.tvTitle.text = item.title
            binding.tvTitle.setTextColor(if (position == selectedPosition) 0xFFFF5722.toInt() else 0xFF333333.toInt())
            binding.ivLock.visibility = if (item.status == 1 && item.is_buy == 0) View.VISIBLE else View.GONE
        }
    }

    val adapter = Adapter()
    private val title = TextView(context)
    private val list = RecyclerView(context)
    val dialog: BaseDialog

    init {
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(-1)
        root.addView(title)
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, (400 * context.resources.displayMetrics.density).toInt())
        dialog = BaseDialog(context, root, Gravity.BOTTOM).build()
    }

    fun setComic(comic: Comic?) {
        title.text = comic?.title
    }

    fun setChapters(chapters: List<ChapterList>) = adapter.setData(chapters)

    fun indexOf(chapterId: String) = adapter.items.indexOfFirst { it.chapter_id == chapterId }

    fun previousChapter() = adapter.items.getOrNull(adapter.selectedPosition - 1)

    fun nextChapter() = adapter.items.getOrNull(adapter.selectedPosition + 1)

    fun show() {
        list.scrollToPosition(adapter.selectedPosition)
        dialog.show()
    }
}
