/*
 * Retrofit endpoints for a comic's details, its chapter list, its download count and one chapter's
 * details, each an RxJava Observable of the Bean wrapper. The return types are nullable, so
 * callers must null-check before subscribing. Chapter data comes as Base64 text and must be
 * decoded before the JSON is parsed.
 */
package shared.comic.app.mvvm.contract

import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.shulin.tools.bean.Bean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ComicDetailsRepository {
    @GET("comic/details")
    fun getComicDetails(@Query("work_id") work_id: String): Observable<Bean<Comic>>?

    /** Data: the chapter list as Base64 of its JSON. */
    @GET("comic/chapters")
    fun getComicChapters(@Query("work_id") work_id: String): Observable<Bean<String>>?

    @GET("comic/download_count")
    fun getDownloadCount(@Query("comic_id") comicId: Int): Observable<Bean<ComicDownloadBean>>?

    /** Data: the chapter's details as Base64 of their JSON. */
    @GET("comic/chapter")
    fun getChapterDetails(
        @Query("work_id") work_id: String,
        @Query("chapter_id") chapter_id: String,
        @Query("token") token: String?
    ): Observable<Bean<String>>?
}
