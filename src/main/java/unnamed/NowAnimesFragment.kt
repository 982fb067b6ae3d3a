package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

/**
 * Lists the categories of the NowAnimes source.
 */
class NowAnimesFragment : CategoryListFragment(AnimeSource.NOWANIMES)
