// Part of the stand-in for the app's backend server: the in-memory data it answers from.
package backend

class StoreComic(val id: Int, val title: String, val free: Int, var downloads: Int) {
    val chapters = mutableListOf<StoreChapter>()
}

class StoreChapter(
    val workId: Int, val id: Int, val title: String, val status: Int, val price: Int,
    val pages: Int, val vipComic: Int = 0
)

class StoreUser(val id: String, val token: String) {
    var score = 100
    var isvip = 0
    var autoBuy = 0
    var isNewUser = 1
    val bought = mutableSetOf<Int>()
    val followed = mutableSetOf<Int>()
}

/** A few comics, each with five chapters (the last three locked), and one user. */
class Store {
    val user = StoreUser("10001", "token-10001")
    val comics = (1..35).map { StoreComic(it, "Comic $it", if (it % 3 == 0) 1 else 0, it * 7) }

    init {
        for (comic in comics) {
            for (n in 1..5) {
                val locked = n > 2
                comic.chapters.add(
                    StoreChapter(comic.id, comic.id * 100 + n, "Chapter $n", if (locked) 1 else 0, if (locked) 10 * n else 0, 2 + n % 3)
                )
            }
        }
    }

    fun comic(id: String?): StoreComic? = comics.firstOrNull { it.id.toString() == id }

    fun chapter(workId: String?, chapterId: String?): StoreChapter? =
        comic(workId)?.chapters?.firstOrNull { it.id.toString() == chapterId }

    /** The user holding [token], or null for none or an unknown one. */
    fun userFor(token: String?): StoreUser? = user.takeIf { token != null && token == it.token }
}
