/*
 * Plain bean with numeric book and chapter ids, a title and a cover.
 */
package com.seldaro.manhua.mvvm.model.bean

class HomeUpdateBean {
    var bookId = 0
    var chapterId = 0
    var title: String? = null
    var cover: String? = null
}
