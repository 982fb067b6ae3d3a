package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

/**
 * Lists the categories of the MyAnimeList source.
 */
class MyAnimeListFragment : CategoryListFragment(AnimeSource.MYANIMELIST)
