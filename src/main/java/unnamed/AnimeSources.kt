/*
 * Offers the supported and default anime source lists, and uses the source stored in
 * PreferenceStore to pick which fragment to show and where that source sits among all AnimeSource
 * values.
 */
package unnamed

import androidx.fragment.app.Fragment
import xyz.gl.animesgratisbr.api.AnimeSource

object AnimeSources {
    fun getSupportedSources(): List<AnimeSource> {
        return listOf(
            AnimeSource.MYANIMELIST,
            AnimeSource.NOWANIMES
        )
    }
    /**
     * Builds a new mutable list on each call, so a caller can add to it without changing anyone
     * else's list.
     */
    fun getDefaultSources(): List<AnimeSource> {
        val sources: MutableList<AnimeSource> = ArrayList()
        sources.add(AnimeSource.MYANIMELIST)
        return sources
    }
    fun createSourceFragment(): Fragment {
        val currentSource = PreferenceStore.getAnimeSource()
        // Only MYANIMELIST and NOWANIMES get their own fragment; any other stored source, such as
        // MEUSANIMES, falls through to DefaultSourceFragment.
        return if (currentSource == AnimeSource.MYANIMELIST)
            MyAnimeListFragment()
        else if (currentSource == AnimeSource.NOWANIMES)
            NowAnimesFragment()
        else
            DefaultSourceFragment()
    }
    fun getCurrentSourceIndex(): Int {
        val currentSource = PreferenceStore.getAnimeSource()
        // Gives the position in enum declaration order; indexOf returns -1 when the stored value
        // matches none of values().
        return AnimeSource.values().indexOf(currentSource)
    }
}
