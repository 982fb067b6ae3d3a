/*
 * Loads the AniClube source through the page layout that PageLoader shares.
 */
package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

class AniClubeSource : PageLoader(AnimeSource.ANICLUBE)
