/*
 * Fetches pages of home updates on the io scheduler and hands each result or error to the view on
 * the main thread. The model is the Retrofit implementation that createModel builds; the kit base
 * class stores it untyped, so loadUpdates casts it back. Every subscription joins one
 * CompositeDisposable, which onCleared disposes.
 */
package shared.app.core.mvvm.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.mvvm.contract.HomeUpdateModel
import shared.app.core.mvvm.contract.HomeUpdatePresenter
import shared.app.core.mvvm.contract.HomeUpdateView
import shared.tools.kit.base.BaseViewModel
import tools.base.BaseApplication

class HomeUpdateViewModel : BaseViewModel(), HomeUpdatePresenter {
    private val requests = CompositeDisposable()

    override fun createModel(): HomeUpdateModel = BaseApplication.getRetrofit().create(HomeUpdateModel::class.java)

    override fun loadUpdates(page: Int, size: Int) {
        // model must already hold the createModel result, or the cast throws.
        requests.add((model as HomeUpdateModel).loadUpdates(page, size)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (view as? HomeUpdateView)?.onUpdateResult(it) }, { (view as? HomeUpdateView)?.onError(it) }))
    }

    override fun onCleared() = requests.dispose()
}
