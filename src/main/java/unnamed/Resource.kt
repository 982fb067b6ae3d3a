/*
 * acquire may suspend, while release cannot, so release can be called from non-suspending code.
 */
package unnamed

interface Resource {
    suspend fun acquire()
    fun release()
}
