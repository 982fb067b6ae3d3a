package unnamed

import permissions.dispatcher.PermissionRequest
import xyz.gl.animesgratisbr.view.home.SettingsFragment
import java.lang.ref.WeakReference

class SettingsPermissionRequest(target: SettingsFragment) : PermissionRequest
{

    // Held weakly so a pending request does not keep the fragment alive. If it has been collected,
    // the request is skipped.
    val targetRef = WeakReference<SettingsFragment>(target);

    override fun proceed() {

        val fragment = targetRef.get() ?: return

        // The request code is passed back with the permission result.
        fragment.requestPermissions(
            StoragePermissionHelper.STORAGE_PERMISSIONS,
            StoragePermissionHelper.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE
        )

    }

    // Nothing cancels the request: the rationale callback always proceeds
    override fun cancel() {
    }

}
