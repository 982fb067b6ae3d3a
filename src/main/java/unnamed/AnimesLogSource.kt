/*
 * Loads the AnimesLog source through the page layout that PageLoader shares.
 */
package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

class AnimesLogSource : PageLoader(AnimeSource.ANIMESLOG)
