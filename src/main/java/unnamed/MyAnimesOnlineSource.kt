package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

/**
 * Loads the MyAnimesOnline source through the page layout that PageLoader shares.
 */
class MyAnimesOnlineSource : PageLoader(AnimeSource.MYANIMESONLINE)
