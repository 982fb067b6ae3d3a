// Stand-in for Google Play services' Drive API (play-services-drive, which no registry here serves):
// Drive, with the app folder kept as files under filesDir/drive-stand-in/<account email>/.
package com.google.android.gms.drive

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import java.io.File

object Drive {
    @JvmField
    val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")

    @JvmStatic
    fun getDriveResourceClient(context: Context, account: GoogleSignInAccount) =
        DriveResourceClient(File(File(context.filesDir, "drive-stand-in"), account.email!!))
}
