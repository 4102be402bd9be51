package reader.data

import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.shulin.tools.bean.Bean

object AppData {
    /** Chapter answers by "work|chapter"; the reader starts each session with a fresh one. */
    var chapterCache: MutableMap<String, Bean<ChapterDetails>> = HashMap()
    var token: String? = null
}
