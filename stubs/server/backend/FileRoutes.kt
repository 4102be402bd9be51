// Part of the backend stand-in: serves files/<name> (update APK, videos) as FILE_SIZE bytes.
package backend

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class FileRoutes(private val backend: Backend) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path.startsWith("/files/")) MockResponse().setBody(Buffer().write(ByteArray(FILE_SIZE)))
        else backend.dispatch(request)

    companion object {
        const val FILE_SIZE = 200_000

        /** Videos ShadowMediaPlayer (the device's player) knows, prepared in 100 ms. */
        fun videoUrls(backend: Backend) = (1..3).map { backend.baseUrl() + "files/video$it.mp4" }
            .onEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(600_000, 100)) }
    }
}
