/*
 * Runs the write-storage permission flow for a SettingsFragment, calling each step in the
 * fragment's scope. requestStoragePermission opens the download-path dialog at once when the
 * permission is held. Otherwise it shows the fragment's rationale or asks the system with request
 * code 2. onRequestPermissionsResult takes the system's answer: it ignores other codes, opens the
 * path dialog on a grant, and otherwise tells a plain denial from a never-ask-again one.
 */
package unnamed

import permissions.dispatcher.PermissionUtils
import xyz.gl.animesgratisbr.view.home.SettingsFragment

object StoragePermissionHelper {
    const val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2

    val STORAGE_PERMISSIONS =
        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    
    @JvmStatic
    fun requestStoragePermission(fragment: SettingsFragment) = fragment.run {
        val activity = requireActivity()
        if (PermissionUtils.hasSelfPermissions(activity, *STORAGE_PERMISSIONS)) {
            showDialogChoosePathDownload()
        } else {
            // A rationale is due when the user has denied the permission before without choosing
            // not to be asked again.
            if (PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *STORAGE_PERMISSIONS
                )
            ) {
                onShowRationaleWrite(SettingsPermissionRequest(this))
            } else {
                requestPermissions(
                    STORAGE_PERMISSIONS,
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }
    
    @JvmStatic
    fun onRequestPermissionsResult(fragment: SettingsFragment,
            requestCode: Int, grantResults: IntArray) = fragment.run {
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showDialogChoosePathDownload()
            } else {
                // After a denial, a false rationale check means the user chose not to be asked
                // again, so only the never-ask-again handler applies.
                if (PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *STORAGE_PERMISSIONS
                    )
                ) {
                    onDeniedWrite()
                } else {
                    onNeverAskAgainWrite()
                }
            }
        }
    }
}
