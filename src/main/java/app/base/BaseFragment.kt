package app.base

import androidx.fragment.app.Fragment

/**
 * Base of the app's screens. Subclasses keep the views they look up in a cache and drop it in
 * clearViews when their view hierarchy is destroyed.
 */
open class BaseFragment : Fragment() {

    /**
     * Drops the views cached by the subclass; called from its onDestroyView.
     */
    open fun clearViews() {
    }

    /**
     * Called first in a subclass's onCreateView: the views cached from an earlier hierarchy are
     * dropped before the new one is bound.
     */
    fun prepareView() {
        clearViews()
    }
}
