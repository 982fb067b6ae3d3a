/*
 * Stored in the settings by constant name, so the constant names must stay as they are.
 */
package xyz.gl.animesgratisbr.downloadmanager.wrapper

/** Who downloads the episodes: the system's DownloadManager, or the ADM app. */
enum class DownloadProvider {
    DEFAULT, ADM
}
