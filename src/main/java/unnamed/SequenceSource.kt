/*
 * Joins SourceSequence and ReadableSequence under one type parameterised by T, adding no members.
 */
package unnamed

interface SequenceSource<T> : SourceSequence, ReadableSequence
