// Stand-ins for the outside YouTube extractor library's format file, format and video meta
// classes (no registry serves it): what StreamExtractor reports.
package unnamed

/** One format of a video: its address and [format]. */
class StreamFile(val format: StreamFormat, val url: String)

/** A format's video height and audio bitrate (-1 when unset). */
class StreamFormat(val height: Int, val bitrate: Int)

/** The video the formats belong to. */
class StreamMeta
