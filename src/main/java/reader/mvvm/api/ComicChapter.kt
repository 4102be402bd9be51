/*
 * Retrofit interface for buying a chapter, unlocking one by ad, following a comic, fetching app
 * config and signing in. Each call returns an RxJava Observable of the shared Bean envelope, and
 * nothing is sent until something subscribes. onAnswer in ReadListeners subscribes on the io
 * scheduler and delivers on the main thread. The POST calls are form-encoded under the field names
 * shown.
 */
package reader.mvvm.api

import com.seldaro.manhua.mvvm.model.bean.Config
import com.seldaro.manhua.mvvm.model.bean.UserInfo
import com.shulin.tools.bean.Bean
import io.reactivex.Observable
import retrofit2.http.*

interface ComicChapter {
    @FormUrlEncoded
    @POST("chapter/buy")
    fun buyChapter(@Field("work_id") work_id: String, @Field("chapter_id") chapter_id: String): Observable<Bean<Any>>

    @FormUrlEncoded
    @POST("chapter/ad_unlock")
    fun unlockByAd(@Field("work_id") work_id: String, @Field("chapter_id") chapter_id: String): Observable<Bean<Any>>

    @FormUrlEncoded
    @POST("comic/follow")
    fun follow(@Field("work_id") work_id: String): Observable<Bean<Any>>

    @GET("config")
    fun getConfig(): Observable<Bean<Config>>

    /** [code]: the token a sign-in SDK handed back. */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("type") type: String, @Field("code") code: String): Observable<Bean<UserInfo>>
}
