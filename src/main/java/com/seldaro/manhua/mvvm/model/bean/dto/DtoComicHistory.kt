package com.seldaro.manhua.mvvm.model.bean.dto

/** The last chapter and page read of a comic ([id]) by a user ([uid], "" when logged out). */
class DtoComicHistory {
    var id: String? = null
    var name: String? = null
    var cover: String? = null
    var uid: String? = null
    var chapterId: String? = null
    var chapterName: String? = null
    var chapterPosition = 0
    var chapterCount = 0
    var updateTime = 0L
}
