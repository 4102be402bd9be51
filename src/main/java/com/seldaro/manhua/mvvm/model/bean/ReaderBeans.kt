package com.seldaro.manhua.mvvm.model.bean

class ChapterList {
    var work_id: String? = null
    var chapter_id: String? = null
    var title: String? = null
    var status = 0
    var price = 0
    var is_buy = 0
}

class UserInfo {
    var id: String? = null
    var token: String? = null
    var score = 0
    var isvip = 0
    var auto_buy = 0
    var isNewUser = 0
}

/** An ad; [icon] is a drawable of the app, [link] the page its click opens. */
class AD {
    var title: String? = null
    var icon: Int? = null
    var link: String? = null
}

/** A way to pay: [type] is the reader's payType; mini programs also carry [mini_app_id] and [path]. */
class CheckoutCounter {
    var type = 0
    var name: String? = null
    var mini_app_id = ""
    var path = ""
}

class FinishTaskBean {
    var taskId: String? = null
}

class InquireVoucher {
    var id: String? = null
    var received = 0
}

class VoucherDetail {
    var id: String? = null
    var title: String? = null
    var money = 0
}

class PayResult {
    var orderStatus = 0
}

class Task {
    class Item {
        var task_id: String? = null
        var complete_status = 0
    }
}

class VipListBean

class Config {
    var adStatus = 0
    var adDisplay: AdDisplay? = null
    var coMember: String? = null

    class AdDisplay {
        var ad945684964 = 0
        var ad945684934 = 0
    }
}
