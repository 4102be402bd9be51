/*
 * Comic data bean; vThumb is private and is read only through getvThumb.
 */
package com.seldaro.manhua.mvvm.model.bean

class Comic {
    var id: String? = null
    var title: String? = null
    private var vThumb: String? = null
    var isFollow = 0
    var free = 0

    fun getvThumb(): String? = vThumb
}
