/*
 * Base view model that gets its context, lifecycle owner, view and Retrofit repository from
 * ViewModelUtil.create, and runs requests through them. request checks the network first. When
 * online, it subscribes on io and delivers through an ObserverAdapter on the main thread.
 */
package shared.tools.core.base

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import tools.event.MessageEvent

abstract class BaseViewModel<V, R> : ViewModel() {
    var context: Context? = null
    var lifecycleOwner: LifecycleOwner? = null
    var view: V? = null
    var repository: R? = null

    abstract fun initLiveData(): ViewModelState?

    /** Runs [observable] on io with results on the main thread; offline, the callback gets an error and event 99 goes out. */
    protected fun <T : Any> request(observable: Observable<T>, callback: ResultCallback<T>) {
        // context must have been set before any request, or the !! throws.
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, and the elvis turns that into
        // false, i.e. offline.
        if (connectivityManager.activeNetworkInfo?.isAvailable ?: false) {
            // subscribeOn affects the source wherever it sits in the chain, so the network call
            // runs on io while results arrive on the main thread.
            observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ObserverAdapter(callback))
        } else {
            callback.onError(Throwable())
            EventBus.getDefault().post(MessageEvent<Any>(99, null))
        }
    }
}
