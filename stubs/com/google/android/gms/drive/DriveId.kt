// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// DriveId, here the path of a stored file or of the app folder.
package com.google.android.gms.drive

import java.io.File

class DriveId internal constructor(internal val file: File) {
    /**
     * Here this is the file name, not a Drive server id.
     */
    val resourceId: String get() = file.name

    fun asDriveFile(): DriveFile = object : DriveFile { override val driveId = this@DriveId }
    fun asDriveFolder(): DriveFolder = object : DriveFolder { override val driveId = this@DriveId }
}
