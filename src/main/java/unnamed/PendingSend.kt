package unnamed

abstract class PendingSend<E> : LinkedNode(), Sender<E> {
    /**
     * Every sender returns the shared RESUME_TOKEN.
     */
    override fun token(): MarkerSymbol = RESUME_TOKEN

    /**
     * Null by default, so undelivered elements trigger no callback.
     */
    open fun onUndeliveredElement(element: E): ((Throwable) -> Unit)? = null

    abstract fun enqueue(node: ClosedMarker<*>)
}
