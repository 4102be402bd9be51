/*
 * Handles a tap on a pay-option row in `PayPanel`: it marks the tapped position as selected in
 * `itemAdapter`, then walks `storyAdapter`. For each story entry it calls `panel.updateStory` and
 * toggles that entry's views depending on whether its id equals the tapped item's `story_ext` id.
 */
package app.ui.popup

import android.view.View
import androidx.recyclerview.widget.SimpleItemAnimator
import app.databinding.ItemPayBinding
import app.ui.adapter.item.StoryMarkItem
import app.ui.adapter.item.StoryOtherItem
import base.adapter.ItemBinder
import com.seldaro.manhua.mvvm.model.bean.PayItem

class PayItemBinder(val panel: PayPanel) : ItemBinder.OnItemClickListener<ItemPayBinding, PayItem> {

    override fun onItemClick(v: View?, binding: ItemPayBinding, item: PayItem, pos: Int) {
        // 关闭列表的变更动画
        val itemAnimator = panel.binding.rv.itemAnimator
        // Change animations are turned off so rows redrawn by `select` update without a crossfade.
        // Animators that are not a `SimpleItemAnimator` are left as they are.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        panel.itemAdapter.select(pos)

        panel.storyAdapter.items.forEach {
            if (it is StoryOtherItem) {
                panel.updateStory(it.data.id)
                // When `story_ext` is null, the id is compared with null, so `changed` is true
                // unless the id is also null. Example: entry id 7 and `story_ext` id 7 give
                // `changed` false, so `otherRv` is shown.
                val changed = it.data.id != item.story_ext?.id
                // This is set once per `StoryOtherItem`, so with several such items the last one
                // decides the visibility.
                panel.binding.otherRv.visibility = if (changed) View.GONE else View.VISIBLE
            } else if (it is StoryMarkItem) {
                panel.updateStory(it.data.id)
                val changed = it.data.id != item.story_ext?.id
                // `gMark` and `ivCheck` are set opposite to each other: on a mismatch the mark
                // shows and the check hides. `binding!!` throws if the item has no bound view.
                it.binding!!.gMark.visibility = if (changed) View.VISIBLE else View.GONE
                it.binding!!.ivCheck.visibility = if (changed) View.GONE else View.VISIBLE
            }
        }
    }
}
