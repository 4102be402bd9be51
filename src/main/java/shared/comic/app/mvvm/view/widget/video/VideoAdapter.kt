/*
 * Shows videos as rows whose state text the player's callbacks update. Each bind stores the video
 * in the row's tag and installs onPlay, onPause and onStop closures on that video. The closures
 * write text only while the row still shows the same video. Row taps go to the play-pause
 * listener, and the first bind after setData reports its video through onFirstItem.
 */
package shared.comic.app.mvvm.view.widget.video

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.VideoBean
import shared.comic.app.databinding.ItemVideoBinding
import shared.tools.core.base.ItemBinder

class VideoAdapter(private val context: Context) : RecyclerView.Adapter<ItemBinder<ItemVideoBinding>>() {
    var videos = emptyList<VideoBean>()
        private set
    var onFirstItem: ((VideoBean, Int) -> Unit)? = null
    private var playPause: ItemBinder.ItemClickListener? = null
    private var firstBound = false

    fun setPlayPauseListener(listener: ItemBinder.ItemClickListener) {
        playPause = listener
    }

    fun setData(list: List<VideoBean>) {
        videos = list
        firstBound = false
        notifyDataSetChanged()
    }

    override fun getItemCount() = videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ItemBinder(ItemVideoBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ItemBinder<ItemVideoBinding>, position: Int) {
        val b = holder.binding
        val video = videos[position]
        b.root.tag = video
        // The URL stays shown until one of the state callbacks replaces it.
        b.tvState.text = video.url
        // Compared by identity: once a recycled row is rebound to another video, the old video's
        // callbacks see a different tag and do nothing.
        fun state(text: Int): () -> Unit = { if (b.root.tag === video) b.tvState.setText(text) }
        video.onPlay = state(R.string.video_playing)
        video.onPause = state(R.string.video_paused)
        video.onStop = state(R.string.video_stopped)
        b.root.setOnClickListener { playPause?.togglePlayback(it, b, video, holder.bindingAdapterPosition) }
        // setData clears firstBound, so onFirstItem fires once per data set, for whichever
        // position binds first.
        if (!firstBound) {
            firstBound = true
            onFirstItem?.invoke(video, position)
        }
    }
}
