/*
 * Empty base type for the state objects that view models return from initLiveData.
 */
package shared.tools.core.base

open class ViewModelState
