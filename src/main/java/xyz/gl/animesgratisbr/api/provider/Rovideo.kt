/*
 * Packs the page url, label and referer into a HostCall and leaves reading the page to the
 * inherited loader.
 */
package xyz.gl.animesgratisbr.api.provider

import unnamed.HostCall
import unnamed.HostLinkLoader
import unnamed.LinkCallback

/** The rovideo host: its player's sources list. */
object Rovideo : HostLinkLoader() {
    fun loadLinks(url: String, label: String, referer: String, lr: LinkCallback) = load(lr, HostCall(url, label, referer))
}
