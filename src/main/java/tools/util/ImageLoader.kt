/*
 * Downloads images with the shared OkHttp client, decodes them on the client's callback thread and
 * sets them on the main thread.
 */
package tools.util

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import tools.base.BaseApplication
import java.io.IOException

object ImageLoader {
    private val main = Handler(Looper.getMainLooper())

    /** Loads [url] into [view] over the one OkHttp client; a view bound to another URL meanwhile is left alone. */
    fun load(view: ImageView, url: String?) {
        // The tag records the latest URL asked for this view; the main-thread check compares
        // against it.
        view.tag = url
        // A null or malformed URL builds no request, so the method returns and leaves the view's
        // current image.
        val request = runCatching { Request.Builder().url(url!!).build() }.getOrNull() ?: return
        BaseApplication.client.newCall(request).enqueue(object : Callback {
            // A failed download leaves whatever image the view already shows.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; a body that doesn't decode gives null, so nothing is
                // set.
                val bitmap = response.use { BitmapFactory.decodeStream(it.body()?.byteStream()) } ?: return
                main.post { if (view.tag == url) view.setImageBitmap(bitmap) }
            }
        })
    }
}
