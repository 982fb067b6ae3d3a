// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// MetadataChangeSet: the title and custom properties of a file to create.
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey

class MetadataChangeSet private constructor(
    internal val title: String,
    internal val customProperties: Map<CustomPropertyKey, String>
) {
    class Builder {
        private var title = ""
        private val customProperties = LinkedHashMap<CustomPropertyKey, String>()

        fun setTitle(title: String) = apply { this.title = title }
        /**
         * The MIME type is dropped in this stub, so stored files carry none, unlike Drive.
         */
        fun setMimeType(@Suppress("UNUSED_PARAMETER") mimeType: String) = this
        fun setCustomProperty(key: CustomPropertyKey, value: String) = apply { customProperties[key] = value }
        fun build() = MetadataChangeSet(title, customProperties)
    }
}
