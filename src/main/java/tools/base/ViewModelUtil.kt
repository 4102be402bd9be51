/*
 * Creates view models for activities and fragments and wires them to their owner. The repository
 * interface is found by walking up the view model's class hierarchy to its BaseViewModel<V, R>
 * supertype and taking R.
 */
package tools.base

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import shared.tools.core.base.BaseViewModel
import java.lang.reflect.ParameterizedType

object ViewModelUtil {
    /** Builds the view model for [owner]: context, lifecycle owner, view, the Retrofit repository R, then its live data. */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseViewModel<*, *>> create(owner: Any, cls: Class<T>): T {
        // owner must be a ViewModelStoreOwner, so the same instance comes back per owner and
        // class; the fields below are set again on each call.
        val model = ViewModelProvider(owner as ViewModelStoreOwner)[cls]
        val base = model as BaseViewModel<Any, Any>
        // A Fragment gives its context, which is null when the fragment is detached; any other
        // owner must be a Context, or the cast throws.
        base.context = if (owner is Fragment) owner.context else owner as Context
        base.lifecycleOwner = owner as? LifecycleOwner
        base.view = owner
        base.repository = BaseApplication.getRetrofit().create(repositoryClass(cls))
        base.initLiveData()
        return model
    }

    private fun repositoryClass(cls: Class<*>): Class<*> {
        var type = cls.genericSuperclass
        // Walks up generic superclasses. For A : B<X> and B : BaseViewModel<V, Repo>: A's
        // superclass is B<X>, whose raw type isn't BaseViewModel, so the loop moves to B's
        // superclass BaseViewModel<V, Repo>.
        while (type !is ParameterizedType || type.rawType != BaseViewModel::class.java) {
            type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as Class<*>).genericSuperclass
        }
        // R must be a concrete class, not a type parameter, or this cast throws.
        return type.actualTypeArguments[1] as Class<*>
    }
}
