package com.seldaro.manhua.mvvm.model.bean

class PayItem {
    var id: String? = null
    var title: String? = null
    var price: String? = null
    var story_ext: storyExt? = null

    /** The story (bonus text) a pay item carries. */
    class storyExt {
        var id: String? = null
        var text: String? = null
    }
}
