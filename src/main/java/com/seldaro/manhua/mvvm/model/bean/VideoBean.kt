/*
 * A video URL with three settable no-argument callbacks for play, pause and stop.
 */
package com.seldaro.manhua.mvvm.model.bean

class VideoBean(val url: String) {
    var onPlay: (() -> Unit)? = null
    var onPause: (() -> Unit)? = null
    var onStop: (() -> Unit)? = null
}
