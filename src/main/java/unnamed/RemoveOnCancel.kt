package unnamed

class RemoveOnCancel(private val node: CancellableContinuation) : CancelNode() {
    /**
     * The cause is ignored, so any cancellation removes the node.
     */
    override fun invoke(cause: Throwable?) {
        node.remove()
    }

    override fun toString(): String = "RemoveOnCancel[$node]"
}
