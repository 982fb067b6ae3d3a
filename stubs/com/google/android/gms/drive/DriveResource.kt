// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// DriveResource, DriveFolder and DriveFile.
package com.google.android.gms.drive

interface DriveResource {
    val driveId: DriveId
}

interface DriveFolder : DriveResource

interface DriveFile : DriveResource {
    companion object {
        const val MODE_READ_ONLY = 268435456
    }
}
