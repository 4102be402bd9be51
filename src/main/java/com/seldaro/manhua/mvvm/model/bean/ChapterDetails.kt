package com.seldaro.manhua.mvvm.model.bean

class ChapterDetails {
    var chapter_id: String? = null
    var title: String? = null
    var status = 0
    var vipComic = 0
    var content: MutableList<Content>? = null

    /** One page of a chapter; type 1 marks the ad page. */
    class Content {
        var id: String? = null
        var title: String? = null
        var url: String? = null
        var position = 0
        var count = 0
        var type = 0
    }
}
