// Part of the stand-in for the app's backend server: the reader's routes (user, buying, paying,
// vouchers, comments, ads, config, tasks), each computed from the Store and the request.
package backend

import com.google.gson.Gson

private fun Request.withUser(answer: (StoreUser) -> Answer): Answer = user?.let(answer) ?: fail(401, "Please log in")

private fun userJson(u: StoreUser) = mapOf(
    "id" to u.id, "token" to u.token, "score" to u.score, "isvip" to u.isvip, "auto_buy" to u.autoBuy, "isNewUser" to u.isNewUser
)

private fun voucherJson(v: StoreVoucher) = mapOf("id" to v.id.toString(), "received" to v.received)

fun readerRoutes(backend: Backend): Map<String, (Request) -> Answer> {
    val store = backend.store
    fun Request.chapter(answer: (StoreChapter) -> Answer) =
        store.chapter(param("work_id"), param("chapter_id"))?.let(answer) ?: fail(404, "No chapter")
    fun Request.voucher(answer: (StoreVoucher) -> Answer) = withUser { u ->
        u.voucher?.takeIf { it.id.toString() == param("id") }?.let(answer) ?: fail(404, "No voucher")
    }
    return mapOf(
        "user/login" to { r -> if (r.param("code").isNullOrBlank()) fail(400, "Login failed") else ok(userJson(store.user)) },
        "user/info" to { r -> r.withUser { ok(userJson(it)) } },
        "user/unlock_times" to { r -> r.withUser { ok(it.unlockTimes) } },
        "user/auto_buy" to { r ->
            r.withUser { u -> r.param("auto_buy")?.toIntOrNull()?.let { u.autoBuy = it; ok(null) } ?: fail(400, "Bad auto_buy") }
        },
        "chapter/buy" to { r ->
            r.withUser { u ->
                r.chapter { c ->
                    if (c.id !in u.bought && u.score < c.price) fail(402, "Not enough coins: ${c.price} needed, ${u.score} left")
                    else { if (u.bought.add(c.id)) u.score -= c.price; ok(u.score) }
                }
            }
        },
        "chapter/ad_unlock" to { r ->
            r.withUser { u ->
                r.chapter { c -> if (u.unlockTimes <= 0) fail(403, "No ad unlocks left") else { u.unlockTimes--; u.bought += c.id; ok(null) } }
            }
        },
        "comic/follow" to { r ->
            r.withUser { u -> store.comic(r.param("work_id"))?.let { u.followed += it.id; ok(null) } ?: fail(404, "No comic") }
        },
        "config" to { _ ->
            ok(mapOf("adStatus" to store.adStatus, "coMember" to store.coMember,
                "adDisplay" to mapOf("ad945684964" to store.ad945684964, "ad945684934" to store.ad945684934)))
        },
        "pay/items" to { r ->
            ok(store.payItems.filter { (it.id == "VIP_weeks_card") == (r.param("type") == "week") }
                .map { mapOf("id" to it.id, "title" to it.title, "price" to it.price.toString()) })
        },
        "pay/counters" to { r ->
            if (store.payItems.none { it.id == r.param("pay_id") }) fail(404, "Choose an item") else ok(base64Json(store.counters))
        },
        "pay/order" to { r ->
            r.withUser { u ->
                val item = store.payItems.firstOrNull { it.id == r.param("pay_id") }
                val type = r.param("pay_type")?.toIntOrNull()
                if (item == null || type == null) fail(400, "Bad order")
                else {
                    val order = StoreOrder(store.orders.size + 1, u, item, type).also { store.orders += it }
                    ok(Gson().toJson(mapOf("order_id" to order.id.toString(), "notify_url" to backend.baseUrl() + "pay/notify")))
                }
            }
        },
        "pay/notify" to { r ->
            store.orders.firstOrNull { it.id.toString() == r.param("order_id") && it.status == 0 }?.run {
                status = 1
                user.score += item.coins
                if (item.vip > 0) user.isvip = item.vip
            }
            ok(null)
        },
        "pay/result" to { r ->
            r.withUser { u -> ok(mapOf("orderStatus" to (store.orders.lastOrNull { it.user == u }?.status ?: 0))) }
        },
        "voucher/inquire" to { r -> r.withUser { u -> ok(u.voucher?.let(::voucherJson)) } },
        "voucher/receive" to { r -> r.voucher { it.received = 1; ok(voucherJson(it)) } },
        "voucher/detail" to { r -> r.voucher { ok(mapOf("id" to it.id.toString(), "title" to it.title, "money" to it.money)) } },
        "comment/post" to { r ->
            r.withUser { u ->
                val content = r.param("content").orEmpty().trim()
                when {
                    content.isEmpty() -> fail(400, "Empty comment")
                    content.length > 200 -> fail(400, "At most 200 characters")
                    else -> r.chapter { c -> store.comments += StoreComment(u, c, content); ok(null) }
                }
            }
        },
        "ad/list" to { r ->
            ok(store.ads.filter { it.position == r.param("position") }.map { mapOf("title" to it.title, "link" to it.link, "icon" to it.icon) })
        },
        "task/finish" to { r ->
            r.withUser { u ->
                val id = r.param("task_id")
                if (id !in store.taskRewards) fail(404, "No task") else { u.finishedTasks += id!!; ok(mapOf("taskId" to id)) }
            }
        },
        "task/complete" to { r ->
            r.withUser { u ->
                val id = r.param("task_id")
                val reward = store.taskRewards[id]
                when {
                    reward == null || id !in u.finishedTasks -> fail(400, "Task not finished")
                    !u.claimedTasks.add(id!!) -> fail(400, "Already claimed")
                    else -> { u.score += reward; ok(reward) }
                }
            }
        },
    )
}
