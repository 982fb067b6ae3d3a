/*
 * Presents a ByteArray as a read-only Collection of UByte, converting each element when it is
 * read.
 */
package unnamed

@JvmInline
public value class UByteArray @PublishedApi internal constructor(@PublishedApi internal val storage: ByteArray) : Collection<UByte> {

    /**
     * Returns the number of elements in the array.
     */
    public override val size: Int get() = storage.size

    /**
     * Creates an iterator for iterating over the elements of the array.
     */
    public override operator fun iterator(): UByteIterator = ByteArrayIterator(storage)
    
    override fun contains(element: UByte): Boolean {
        // A UByte converts back to the same bit pattern, so 255u matches a stored byte of -1.
        return storage.contains(element.toByte())
    }

    override fun containsAll(elements: Collection<UByte>): Boolean {
        // The cast and the is-check reject elements that are not UByte at runtime; an empty
        // collection returns true.
        return (elements as Collection<*>).all { it is UByte && storage.contains(it.toByte()) }
    }

    override fun isEmpty(): Boolean = storage.isEmpty()

    private class ByteArrayIterator(private val array: ByteArray) : UByteIterator() {
        private var index = 0

        override fun hasNext(): Boolean = index < array.size

        override fun nextUByte(): UByte {
            // Reading past the end reports the out-of-range index as the message.
            if (index >= array.size) throw NoSuchElementException(index.toString())
            return array[index++].toUByte()
        }
    }
}
