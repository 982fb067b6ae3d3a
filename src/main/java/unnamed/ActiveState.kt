package unnamed

object ActiveState : IncompleteState {
    /**
     * A singleton state whose text form is "Active".
     */
    override fun toString(): String = "Active"
}
