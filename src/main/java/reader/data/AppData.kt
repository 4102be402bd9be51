package reader.data

import androidx.lifecycle.MutableLiveData
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.ChapterList
import com.seldaro.manhua.mvvm.model.bean.Config
import com.seldaro.manhua.mvvm.model.bean.PayItem
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.shulin.tools.bean.Bean

object AppData {
    /** Chapter answers by "work|chapter"; the reader starts each session with a fresh one. */
    var chapterCache: MutableMap<String, Bean<ChapterDetails>> = HashMap()
    var token: String? = null
    var userInfo: UserInfo? = null
    /** Every change of the user (login, refresh, logout) is posted here. */
    val userLiveData = MutableLiveData<Bean<UserInfo>>()
    val uid: String get() = userInfo?.id ?: ""
    var config = Config()
    /** A chapter list handed to the next reader, which takes it and clears it. */
    var pendingChapterList: List<ChapterList>? = null
    var payItems: List<PayItem>? = null
    var weekCardPayItems: List<PayItem>? = null
    var vipTipShown = false
}
