/*
 * Builds the pay panel from one PanelPayBinding with three vertical lists: pay items, stories, and
 * an "other" list that starts empty. Pay items and the other list share bindPayItem, which marks
 * the selected row. Clicks on pay items go to PayItemBinder, and updateStory refills the other
 * list.
 */
package app.ui.popup

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import app.databinding.ItemPayBinding
import app.databinding.ItemStoryBinding
import app.databinding.PanelPayBinding
import app.ui.adapter.item.StoryItem
import base.adapter.ItemBinder
import com.seldaro.manhua.mvvm.model.bean.PayItem

class PayPanel(context: Context, private val items: List<PayItem>, stories: List<StoryItem>) {
    val binding = PanelPayBinding.inflate(LayoutInflater.from(context))
    val itemAdapter = ItemBinder(items, ItemPayBinding::inflate, ::bindPayItem)
    /**
     * Story rows ignore the selected flag; binding a row only records its binding on the item and
     * sets the text.
     */
    val storyAdapter = ItemBinder(stories, ItemStoryBinding::inflate) { b, story, _ ->
        story.binding = b
        b.tvText.text = story.data.text
    }
    private val otherAdapter = ItemBinder(emptyList(), ItemPayBinding::inflate, ::bindPayItem)

    init {
        itemAdapter.listener = PayItemBinder(this)
        for ((rv, adapter) in listOf(binding.rv to itemAdapter, binding.storyRv to storyAdapter, binding.otherRv to otherAdapter)) {
            rv.layoutManager = LinearLayoutManager(context)
            rv.adapter = adapter
        }
    }

    fun updateStory(id: String?) {
        // This only refreshes when id matches the story of the selected pay item. With nothing
        // selected, getOrNull(-1) gives null, so only a null id passes, and the other list then
        // gets every item whose story id is null or absent. The list is replaced wholesale, hence
        // notifyDataSetChanged.
        if (items.getOrNull(itemAdapter.selected)?.story_ext?.id != id) return
        otherAdapter.items = items.filter { it.story_ext?.id == id }
        otherAdapter.notifyDataSetChanged()
    }
}

private fun bindPayItem(b: ItemPayBinding, item: PayItem, selected: Boolean) {
    // The mark is plain text in the title: a selected item titled "Gold" shows "✓ Gold".
    b.tvTitle.text = if (selected) "✓ ${item.title}" else item.title
    b.tvPrice.text = item.price
}
