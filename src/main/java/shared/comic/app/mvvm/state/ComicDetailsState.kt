/*
 * Empty state type for the comic details screen; it adds nothing to ViewModelState.
 */
package shared.comic.app.mvvm.state

import shared.tools.core.base.ViewModelState

class ComicDetailsState : ViewModelState()
