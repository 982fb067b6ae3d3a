/*
 * Loads the AnimesGratisBr source through the page layout that PageLoader shares.
 */
package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

class AnimesGratisBrSource : PageLoader(AnimeSource.ANIMESGRATISBR)
