/*
 * Signal specialised to Long values; this class adds no members.
 */
package unnamed

class LongSink : Signal<Long>
