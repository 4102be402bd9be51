/*
 * Callback pair for one request: onSuccess gets each answer, onError gets a failure.
 */
package shared.tools.core.base

interface ResultCallback<T> {
    fun onSuccess(bean: T)
    fun onError(e: Throwable)
}
