package unnamed

import xyz.gl.animesgratisbr.api.AnimeSource

/** Settings that change where the sources are read. */
object StringsHelper {
    /** The url kept in the settings under [key] (a source's lowercased name), "" when none. */
    fun resolve(key: String): String = PreferenceStore.preferences.getString(key, "")!!

    /** The sources switched off in the settings ("disabled_sources", their names). */
    fun getDisabledSources(): List<AnimeSource> =
        PreferenceStore.preferences.getStringSet("disabled_sources", emptySet())!!.map { AnimeSource.valueOf(it) }
}
