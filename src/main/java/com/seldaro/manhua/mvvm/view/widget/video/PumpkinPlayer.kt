/*
 * Shows a vertical list of videos one full page at a time and drives playback through the shared
 * PlayerManager. Plain strings passed to set are wrapped in VideoBean and handed to VideoAdapter.
 * When scrolling settles on a new page, the previous video's onStop runs and the new page's video
 * is played. The first item is started when it is bound. currentPosition tracks the playing page
 * and must be reset whenever the list is replaced, which set does.
 */
package com.seldaro.manhua.mvvm.view.widget.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.mvvm.model.bean.VideoBean
import shared.comic.app.mvvm.view.widget.video.PlayerManager
import shared.comic.app.mvvm.view.widget.video.VideoAdapter
import shared.tools.core.base.ItemBinder

class PumpkinPlayer : RecyclerView {
    private val adapter: VideoAdapter
    private var currentPosition = 0
    /**
     * Read once in the constructor, before any set call, so it holds the adapter's count at that
     * moment and does not follow later data.
     */
    val itemCount: Int

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // 设置 LayoutManager
        layoutManager = LinearLayoutManager(context)

        // 按页吸附滚动
        PagerSnapHelper().attachToRecyclerView(this)

        adapter = VideoAdapter(context)

        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val currentFirstVisiblePosition = (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition()

                    // A result of -1 (no page fully visible) or the same page is ignored. Example:
                    // page 0 is playing, the user swipes and the list settles on page 1, so video
                    // 0 gets onStop, video 1 is played and currentPosition becomes 1.
                    if (currentFirstVisiblePosition >= 0 && currentFirstVisiblePosition != currentPosition) {
                        // 触发页面消失的回调
                        val lastVideo = adapter.videos[currentPosition]
                        lastVideo.onStop?.invoke()

                        // 触发页面出现的回调
                        val firstVideo = adapter.videos[currentFirstVisiblePosition]
                        PlayerManager.getPlayer().play(firstVideo)

                        currentPosition = currentFirstVisiblePosition
                    }
                }
            }
        })

        adapter.setPlayPauseListener(PlayPauseListener())
        // 第一个视频绑定时自动播放
        adapter.onFirstItem = { videoBean, i ->
            if (i == 0) {
                // Only index 0 is started here; every later page is started by the scroll listener
                // instead.
                PlayerManager.getPlayer().play(videoBean)
            }
        }

        // 设置适配器
        setAdapter(adapter)

        itemCount = adapter.itemCount

    }

    fun set(data: List<String>) {
        val videos = data.map { VideoBean(it) }
        adapter.setData(videos)
        // A new list starts on its first page, which plays once bound.
        currentPosition = 0
        scrollToPosition(0)
    }

    /**
     * Toggles whichever video PlayerManager holds, not the tapped item.
     */
    class PlayPauseListener : ItemBinder.ItemClickListener {
        /**
         * All four arguments are ignored, and nothing happens unless PlayerManager is active and
         * holds a current video. A null media player counts as not playing, so the else branch is
         * taken.
         */
        override fun togglePlayback(v: View?, binding: Any?, data: Any?, position: Int) {
            // 播放器已启用时，切换当前视频的播放状态
            if (PlayerManager.isActive) {
                val currentVideo = PlayerManager.getCurrentVideo()
                if (currentVideo != null) {
                    // 如果是当前视频并且正在播放，则暂停
                    if (PlayerManager.getMediaPlayer()?.isPlaying == true) {
                        PlayerManager.getMediaPlayer()?.pause()
                        currentVideo.onPause?.invoke()
                    } else {// 如果是当前视频且暂停中，则继续播放
                        PlayerManager.getMediaPlayer()?.start()
                        currentVideo.onPlay?.invoke()
                    }
                }
            }
        }

    }
}
