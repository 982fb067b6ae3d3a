@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_INTERFACE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package unnamed

import kotlinx.coroutines.NotCompleted as IncompleteState

object ActiveState : IncompleteState {
    /**
     * A singleton state whose text form is "Active".
     */
    override fun toString(): String = "Active"
}
