/*
 * A single-method callback that receives a loader's links once per lookup.
 */
package unnamed

import xyz.gl.animesgratisbr.model.LinkPlay

/** Receives the playable links that a loader or a link resolver found, on the main thread. */
interface LinkCallback {
    fun onLinksLoaded(links: List<LinkPlay>)
}
