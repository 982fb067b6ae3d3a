/*
 * Loads the Crunchyroll source through the page layout that PageLoader shares.
 */
package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

class CrunchyrollSource : PageLoader(AnimeSource.CRUNCHYROLL)
