/*
 * Keeps one MediaPlayer that every video shares, created on the first play call. play resets the
 * player, records the video and prepares asynchronously. isActive turns true, and the video's
 * onPlay runs, only after preparation ends and playback starts.
 */
package shared.comic.app.mvvm.view.widget.video

import android.media.MediaPlayer
import com.seldaro.manhua.mvvm.model.bean.VideoBean

object PlayerManager {
    private var mediaPlayer: MediaPlayer? = null
    private var currentVideo: VideoBean? = null
    var isActive = false
        private set

    fun getPlayer() = this

    fun getMediaPlayer() = mediaPlayer

    fun getCurrentVideo() = currentVideo

    fun play(video: VideoBean) {
        val player = mediaPlayer ?: MediaPlayer().also { mediaPlayer = it }
        // reset returns the player to idle, which setDataSource requires after an earlier video.
        player.reset()
        isActive = false
        currentVideo = video
        player.setOnPreparedListener {
            isActive = true
            it.start()
            video.onPlay?.invoke()
        }
        player.setDataSource(video.url)
        player.prepareAsync()
    }
}
