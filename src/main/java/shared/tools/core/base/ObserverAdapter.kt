/*
 * Turns RxJava Observer events into ResultCallback calls: each item goes to onSuccess, an error
 * goes to onError, and subscription and completion are ignored.
 */
package shared.tools.core.base

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ObserverAdapter<T : Any>(private val callback: ResultCallback<T>) : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) = callback.onSuccess(t)
    override fun onError(e: Throwable) = callback.onError(e)
    override fun onComplete() {}
}
