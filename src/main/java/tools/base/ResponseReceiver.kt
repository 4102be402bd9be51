/*
 * Aliases in tools.base for the core request callback and its RxJava observer adapter.
 */
package tools.base

import shared.tools.core.base.ObserverAdapter
import shared.tools.core.base.ResultCallback

typealias ResponseReceiver<T> = ResultCallback<T>

typealias ResponseObserver<T> = ObserverAdapter<T>
