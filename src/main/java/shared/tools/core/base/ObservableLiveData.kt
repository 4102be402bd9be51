/*
 * Plain MutableLiveData subtype that Delivery uses to hold answers and hand them on.
 */
package shared.tools.core.base

import androidx.lifecycle.MutableLiveData

class ObservableLiveData<T> : MutableLiveData<T>()
