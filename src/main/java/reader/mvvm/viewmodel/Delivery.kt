package reader.mvvm.viewmodel

import androidx.lifecycle.LifecycleOwner
import shared.tools.core.base.ObservableLiveData
import shared.tools.core.base.ResultCallback

/** A request's callback that hands each answer to [deliver] through live data, so only while [owner] is started. */
class Delivery<T : Any>(owner: LifecycleOwner?, deliver: (T) -> Unit) : ResultCallback<T> {
    private val data = ObservableLiveData<T>().also { live -> owner?.let { live.observe(it) { bean -> deliver(bean) } } }

    override fun onSuccess(bean: T) = data.setValue(bean)

    override fun onError(e: Throwable) {}
}
