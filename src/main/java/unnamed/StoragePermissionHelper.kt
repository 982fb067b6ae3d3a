package unnamed

import xyz.gl.animesgratisbr.view.home.SettingsFragment

object StoragePermissionHelper {
    /**
     * The same code must come back in onRequestPermissionsResult, or the result is ignored.
     */
    private const val REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2

    val STORAGE_PERMISSIONS =
        arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    
    @JvmStatic
    fun SettingsFragment.requestStoragePermission() {
        val activity = requireActivity()
        if (jp7.b(activity, *STORAGE_PERMISSIONS)) {
            showDownloadPathDialog()
        } else {
            if (jp7.e(
                    this,
                    *STORAGE_PERMISSIONS
                )
            ) {
                // Goes through SettingsPermissionRequest instead of requesting directly.
                proceedPermissionRequest(SettingsPermissionRequest(this))
            } else {
                // The outcome arrives in onRequestPermissionsResult with the request code 2.
                requestPermissions(
                    STORAGE_PERMISSIONS,
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }
    
    @JvmStatic
    fun SettingsFragment.onRequestPermissionsResult(
            requestCode: Int, grantResults: IntArray) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (jp7.f(*grantResults)) {
                showDownloadPathDialog()
            } else {
                if (jp7.e(
                        this,
                        *STORAGE_PERMISSIONS
                    )
                ) {
                    // The retry dialog and the settings dialog are the two ways out when the grant
                    // check fails.
                    showPermissionRetryDialog()
                } else {
                    showPermissionSettingsDialog()
                }
            }
        }
    }
}
