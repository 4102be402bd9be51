// Stand-in for the app's backend server: an in-process HTTP server (MockWebServer) that computes each
// answer from the Store and the request. Answers are the JSON of Bean (code, msg, data).
package backend

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

class Request(val recorded: RecordedRequest, val store: Store) {
    val url = recorded.requestUrl!!
    private val form: Map<String, String> by lazy {
        recorded.body.clone().readUtf8().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }
    }

    /** A query or form parameter. */
    fun param(name: String): String? = url.queryParameter(name) ?: form[name]

    /** The user of the request's token (query, form or "token" header). */
    val user: StoreUser? get() = store.userFor(param("token") ?: recorded.getHeader("token"))
}

class Answer(val code: Int, val msg: String, val data: Any?)

fun ok(data: Any?) = Answer(200, "ok", data)
fun fail(code: Int, msg: String) = Answer(code, msg, null)
fun base64Json(data: Any): String = Base64.getEncoder().encodeToString(gson.toJson(data).toByteArray())

private val gson = Gson()

class Backend(val store: Store = Store()) : Dispatcher() {
    val server = MockWebServer()
    val routes: MutableMap<String, (Request) -> Answer> = HashMap()

    init {
        routes.putAll(comicRoutes())
        routes.putAll(readerRoutes(this))
        server.dispatcher = FileRoutes(this)
    }

    fun start(): Backend = apply { server.start() }

    /** The address the app's "base_url" setting points at. */
    fun baseUrl(): String = server.url("/").toString()

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath().trimStart('/')
        if (path.startsWith("img/")) return image(path)
        val route = routes[path] ?: return MockResponse().setResponseCode(404)
        val answer = route(Request(request, store))
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(mapOf("code" to answer.code, "msg" to answer.msg, "data" to answer.data)))
    }

    /** img/<chapter>/<page>.png: a small PNG in a colour of its own. */
    private fun image(path: String): MockResponse {
        val numbers = Regex("\\d+").findAll(path).map { it.value.toInt() }.toList()
        val image = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((numbers.sum() % 12) / 12f, 0.5f, 0.9f)
        g.fillRect(0, 0, image.width, image.height)
        g.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }

    /** The page URLs of [chapter]: ones this server serves. */
    fun pageUrls(chapter: StoreChapter): List<String> =
        (1..chapter.pages).map { baseUrl() + "img/${chapter.id}/$it.png" }

    private fun comicRoutes(): Map<String, (Request) -> Answer> = mapOf(
        "comic/details" to { r ->
            val comic = store.comic(r.param("work_id"))
            if (comic == null) fail(404, "no such comic") else ok(comicJson(comic, r.user))
        },
        "comic/chapters" to { r ->
            val comic = store.comic(r.param("work_id"))
            if (comic == null) fail(404, "no such comic") else ok(base64Json(comic.chapters.map { chapterJson(it, r.user) }))
        },
        "comic/download_count" to { r ->
            val comic = store.comic(r.param("comic_id"))
            if (comic == null) fail(404, "no such comic") else ok(mapOf("count" to comic.downloads))
        },
        "comic/chapter" to { r ->
            val chapter = store.chapter(r.param("work_id"), r.param("chapter_id"))
            val user = r.user
            when {
                chapter == null -> fail(404, "no such chapter")
                chapter.status == 1 && (user == null || (user.isvip <= 1 && chapter.id !in user.bought)) ->
                    Answer(301, "locked", base64Json(detailsJson(chapter, 1)))
                else -> ok(base64Json(detailsJson(chapter, chapter.pages)))
            }
        },
        "home/updates" to { r ->
            val page = r.param("page")?.toIntOrNull() ?: 1
            val size = r.param("size")?.toIntOrNull() ?: 30
            ok(store.comics.drop((page - 1) * size).take(size).map {
                val last = it.chapters.last()
                mapOf("bookId" to it.id, "chapterId" to last.id, "title" to it.title,
                    "cover" to baseUrl() + "img/${it.id}/0.png", "chapterTitle" to last.title)
            })
        },
    )

    fun comicJson(comic: StoreComic, user: StoreUser?) = mapOf(
        "id" to comic.id.toString(), "title" to comic.title, "vThumb" to baseUrl() + "img/${comic.id}/0.png",
        "isFollow" to if (user != null && comic.id in user.followed) 1 else 0, "free" to comic.free
    )

    fun chapterJson(chapter: StoreChapter, user: StoreUser?) = mapOf(
        "work_id" to chapter.workId.toString(), "chapter_id" to chapter.id.toString(), "title" to chapter.title,
        "status" to chapter.status, "price" to chapter.price,
        "is_buy" to if (user != null && chapter.id in user.bought) 1 else 0
    )

    /** A chapter's details with its first [pages] pages (a locked chapter shows one). */
    fun detailsJson(chapter: StoreChapter, pages: Int) = mapOf(
        "chapter_id" to chapter.id.toString(), "title" to chapter.title, "status" to chapter.status,
        "vipComic" to chapter.vipComic, "content" to pageUrls(chapter).take(pages).map { mapOf("url" to it) }
    )
}
