/*
 * Retrofit interface for the reader's other server calls: chapter details, unlock counts, user
 * info, auto-buy, pay items, checkout counters, orders and results, comments, tasks, ads and
 * vouchers. Three calls carry a String payload, and two of those hold Base64 of JSON that the
 * caller decodes before parsing. Retrofit leaves out a null payId or comicId query or form value,
 * so UnlockChapterDialog.pay with no pay item sends no pay_id.
 */
package reader.mvvm.api

import com.seldaro.manhua.mvvm.model.bean.*
import com.shulin.tools.bean.Bean
import io.reactivex.Observable
import retrofit2.http.*

interface ReaderRepository {
    /** Data: the chapter's details as Base64 of their JSON. */
    @GET("comic/chapter")
    fun getChapterDetails(@Query("work_id") work_id: String, @Query("chapter_id") chapter_id: String): Observable<Bean<String>>

    // ComicReadViewModel.requestUnlockTimes takes the same type and count pair. RewardAdListener
    // passes "2" and 1 after an ad unlock.
    @GET("user/unlock_times")
    fun getUnlockTimes(@Query("type") type: String, @Query("count") count: Int): Observable<Bean<Int>>

    @GET("user/info")
    fun getUserInfo(): Observable<Bean<UserInfo>>

    // autoBuy goes as a string form field, not a boolean.
    @FormUrlEncoded
    @POST("user/auto_buy")
    fun setAutoBuy(@Field("auto_buy") autoBuy: String): Observable<Bean<Any>>

    @GET("pay/items")
    fun getPayItems(@Query("type") type: String): Observable<Bean<List<PayItem>>>

    /** Data: the ways to pay as Base64 of their JSON array. */
    @GET("pay/counters")
    fun getCheckoutCounter(@Query("pay_id") payId: String?): Observable<Bean<String>>

    /** Data: the order for the payment SDK. */
    @FormUrlEncoded
    @POST("pay/order")
    fun createOrder(
        @Field("comic_id") comicId: String?, @Field("pay_type") payType: Int, @Field("pay_id") payId: String
    ): Observable<Bean<String>>

    @GET("pay/result")
    fun getPayResult(): Observable<Bean<PayResult>>

    @FormUrlEncoded
    @POST("comment/post")
    fun postComment(
        @Field("work_id") comicId: String, @Field("chapter_id") chapterId: String, @Field("content") content: String
    ): Observable<Bean<Any>>

    // finishTask replies with a FinishTaskBean; completeTask below takes an extra type and replies
    // with an Int.
    @FormUrlEncoded
    @POST("task/finish")
    fun finishTask(@Field("task_id") taskId: String): Observable<Bean<FinishTaskBean>>

    @FormUrlEncoded
    @POST("task/complete")
    fun completeTask(@Field("task_id") taskId: String, @Field("type") type: String): Observable<Bean<Int>>

    @GET("ad/list")
    fun getAdList(@Query("position") position: String): Observable<Bean<List<AD>>>

    @GET("voucher/inquire")
    fun inquireVoucher(): Observable<Bean<InquireVoucher>>

    @GET("voucher/detail")
    fun getVoucherDetail(@Query("id") id: Int): Observable<Bean<VoucherDetail>>

    // Replies with the same InquireVoucher type as inquireVoucher, so a receive result can be read
    // the same way as an inquiry.
    @FormUrlEncoded
    @POST("voucher/receive")
    fun receiveVoucher(@Field("id") id: Int): Observable<Bean<InquireVoucher>>
}
