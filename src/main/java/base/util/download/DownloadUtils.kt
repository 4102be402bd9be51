/*
 * Downloads one URL to savePath/fileName on a new thread through the shared OkHttp client.
 * onPrepare runs on the caller's thread. onProgress, onSuccess and onError are posted to the main
 * thread. Only IOException is caught and routed to onError.
 */
package base.util.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Request
import tools.base.BaseApplication
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class DownloadUtils(context: Context, private val url: String, private val fileName: String) {
    /**
     * Set savePath before start, because it is read on the download thread when the file is
     * created.
     */
    var savePath: String = context.filesDir.path
    var listener: DownloadListener? = null
    private val main = Handler(Looper.getMainLooper())

    interface DownloadListener {
        fun onPrepare()
        fun onProgress(progress: Int)
        fun onError(e: Throwable)
        fun onSuccess(filePath: String)
    }

    fun start() {
        listener?.onPrepare()
        thread {
            try {
                val path = download()
                post { onSuccess(path) }
            } catch (e: IOException) {
                post { onError(e) }
            }
        }
    }

    private fun download(): String = BaseApplication.client.newCall(Request.Builder().url(url).build()).execute().use {
        val body = it.body()
        // A non-2xx status or a missing body becomes an IOException, so it reaches onError like a
        // network failure.
        if (!it.isSuccessful || body == null) throw IOException("HTTP ${it.code()}")
        val file = File(savePath, fileName).apply { parentFile?.mkdirs() }
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var done = 0L
        var shown = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                while (true) {
                    val n = input.read(buffer).takeIf { n -> n >= 0 } ?: break
                    output.write(buffer, 0, n)
                    done += n
                    // contentLength is -1 when unknown. coerceAtLeast(done) keeps the divisor at
                    // least done, so the value never exceeds 100 and shows 100 throughout a
                    // download of unknown length. For example, 512 of 2048 bytes gives 25, and a
                    // new onProgress is posted only when this whole percentage changes.
                    val progress = (done * 100 / body.contentLength().coerceAtLeast(done)).toInt()
                    if (progress != shown) {
                        shown = progress
                        post { onProgress(progress) }
                    }
                }
            }
        }
        file.path
    }

    private fun post(event: DownloadListener.() -> Unit) {
        // listener is read when the posted block runs, so a listener cleared before then receives
        // nothing.
        main.post { listener?.event() }
    }
}
