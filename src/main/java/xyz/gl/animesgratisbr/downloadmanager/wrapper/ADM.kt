/*
 * Checks whether the ADM app is installed by asking the package manager for its package, and
 * otherwise opens its store page.
 */
package xyz.gl.animesgratisbr.downloadmanager.wrapper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** The ADM download app. */
class ADM(private val context: Context) {
    fun isInstalled(): Boolean = try {
        context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // is read as not installed.
        false
    }

    /** Opens ADM's store page. */
    fun install() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE_NAME")))
    }

    companion object {
        const val PACKAGE_NAME = "com.dv.adm"
    }
}
