/*
 * Untyped base view model holding a weakly referenced context, a lifecycle owner, a view and a
 * model. Subclasses build the model in createModel and cast the view and model where they use
 * them; the weak reference leaves the Context free to be collected.
 */
package shared.tools.kit.base

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import java.lang.ref.WeakReference

abstract class BaseViewModel : ViewModel() {
    var context: WeakReference<Context?>? = null
    var lifecycleOwner: LifecycleOwner? = null
    var view: Any? = null
    var model: Any? = null

    abstract fun createModel(): Any
}
