/*
 * Loads the Animehay source through the page layout that PageLoader shares.
 */
package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

class AnimehaySource : PageLoader(AnimeSource.ANIMEHAY)
