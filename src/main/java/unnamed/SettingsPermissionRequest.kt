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

        var launch = targetRef.get() ?: return

        // 2 is the request code passed back with the permission result.
        launch.requestPermissions(
            StoragePermissionHelper.STORAGE_PERMISSIONS,
            2
        )

    }

    // Nothing cancels the request: the rationale callback always proceeds
    override fun cancel() {
    }

}
