// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// DriveContents: the bytes of a file being written, or of a stored file opened for reading.
package com.google.android.gms.drive

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

class DriveContents internal constructor(val driveId: DriveId?) {
    internal val written = ByteArrayOutputStream()

    val outputStream: OutputStream get() = written
    val inputStream: InputStream get() = driveId!!.file.inputStream()
}
