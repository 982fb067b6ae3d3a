/*
 * Signal specialised to nullable Any values; this class adds no members.
 */
package unnamed

class RawSink : Signal<Any?>
