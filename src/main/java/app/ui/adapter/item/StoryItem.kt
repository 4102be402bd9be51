/*
 * Wraps a story for the story list; PayPanel's binder stores each item's most recently bound row
 * in binding.
 */
package app.ui.adapter.item

import app.databinding.ItemStoryBinding
import com.seldaro.manhua.mvvm.model.bean.PayItem

open class StoryItem(val data: PayItem.storyExt) {
    var binding: ItemStoryBinding? = null
}

class StoryOtherItem(data: PayItem.storyExt) : StoryItem(data)

class StoryMarkItem(data: PayItem.storyExt) : StoryItem(data)
