/*
 * Contract for the home updates screen: the presenter asks for a page, the Retrofit model fetches
 * it from home/updates with page and size queries, and the view gets the result or the error.
 */
package shared.app.core.mvvm.contract

import com.seldaro.manhua.mvvm.model.bean.HomeUpdateBean
import com.shulin.tools.bean.Bean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface HomeUpdatePresenter {
    fun loadUpdates(page: Int, size: Int)
}

interface HomeUpdateView {
    fun onUpdateResult(bean: Bean<List<HomeUpdateBean>>)
    fun onError(throwable: Throwable)
}

interface HomeUpdateModel {
    @GET("home/updates")
    fun loadUpdates(@Query("page") page: Int, @Query("size") size: Int): Observable<Bean<List<HomeUpdateBean>>>
}
