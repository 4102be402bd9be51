/*
 * Plain bean of version data: text fields, an Int type and a Long apkSize.
 */
package com.seldaro.manhua.mvvm.model.bean

class Version {
    var title: String? = null
    var subtitle: String? = null
    var content: String? = null
    var type = 0
    var url: String? = null
    var versionName: String? = null
    var apkSize = 0L
}
