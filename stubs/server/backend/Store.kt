// Part of the stand-in for the app's backend server: the in-memory data it answers from.
package backend

import com.seldaro.manhua.R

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
    var unlockTimes = 3
    val bought = mutableSetOf<Int>()
    val followed = mutableSetOf<Int>()
    var voucher: StoreVoucher? = StoreVoucher(7, "New reader voucher", 10)
    val finishedTasks = mutableSetOf<String>()
    val claimedTasks = mutableSetOf<String>()
}

class StoreVoucher(val id: Int, val title: String, val money: Int) {
    var received = 0
}

/** What paying for an item gives: [coins] of score, or the VIP level [vip]. */
class StorePayItem(val id: String, val title: String, val price: Int, val coins: Int, val vip: Int = 0)

class StoreOrder(val id: Int, val user: StoreUser, val item: StorePayItem, val payType: Int) {
    var status = 0
}

class StoreComment(val user: StoreUser, val chapter: StoreChapter, val content: String)

class StoreAd(val position: String, val title: String, val link: String, val icon: Int)

/** A few comics, each with five chapters (the last three locked), and one user. */
class Store {
    val user = StoreUser("10001", "token-10001")
    var adStatus = 0
    var ad945684964 = 1
    var ad945684934 = 1
    var coMember = "0"
    val ads = mutableListOf(StoreAd("17", "Daily gift", "https://example.com/gift", R.mipmap.reward))
    val payItems = listOf(
        StorePayItem("coins_60", "60 coins", 6, 60), StorePayItem("coins_300", "300 coins", 30, 300),
        StorePayItem("VIP_month", "VIP month", 30, 0, 2), StorePayItem("VIP_weeks_card", "VIP week", 9, 0, 2)
    )
    /** The ways to pay: payType, name, and for a mini program its app id and path. */
    val counters = listOf(
        mapOf("type" to 2, "name" to "WeChat"), mapOf("type" to 1, "name" to "Alipay"),
        mapOf("type" to 19, "name" to "Web"), mapOf("type" to 11, "name" to "Mini program", "mini_app_id" to "gh_pay", "path" to "pages/pay")
    )
    val orders = mutableListOf<StoreOrder>()
    val comments = mutableListOf<StoreComment>()
    val taskRewards = mapOf("1" to 5, "22" to 20)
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
