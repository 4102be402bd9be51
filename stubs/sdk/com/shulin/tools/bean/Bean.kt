// Stand-in for com.shulin.tools (an outside library no registry serves): the backend's answer envelope.
package com.shulin.tools.bean

class Bean<T> {
    var code = 0
    var msg: String? = null
    var data: T? = null
}
