/*
 * Callbacks for the comic details screen. Each loaded result arrives as a Bean, the chapter list
 * still as a raw String, and any failure arrives through onError.
 */
package reader.mvvm.contract

import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.shulin.tools.bean.Bean

interface ComicDetailsView {
    fun onComicDetailLoaded(bean: Bean<Comic>)
    fun onChapterListLoaded(bean: Bean<String>)
    fun onDownloadLoaded(bean: Bean<ComicDownloadBean>)
    fun onChapterLoaded(bean: Bean<ChapterDetails>)
    fun onError(e: Throwable)
}
