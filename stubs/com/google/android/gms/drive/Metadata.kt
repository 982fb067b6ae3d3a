// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// Metadata of a stored file: its id, title and custom properties; and MetadataBuffer, a folder's
// listing.
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey

class Metadata internal constructor(
    val driveId: DriveId,
    val title: String,
    val customProperties: Map<CustomPropertyKey, String>
)

class MetadataBuffer internal constructor(private val items: List<Metadata>) : Iterable<Metadata> {
    override fun iterator() = items.iterator()
    /**
     * Does nothing in this stub; Play services frees the buffer's held data on release.
     */
    fun release() {}
}
