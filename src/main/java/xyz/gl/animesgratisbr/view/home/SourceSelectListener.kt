/*
 * Selection callback for the anime source list. It maps the chosen index to its source and stores
 * that source only when it differs from the one active at opening.
 */
package xyz.gl.animesgratisbr.view.home

import com.afollestad.materialdialogs.MaterialDialog

import unnamed.PreferenceStore

import xyz.gl.animesgratisbr.api.AnimeSource

internal class SourceSelectListener(private val currentSource: AnimeSource, private val animeSources: Array<AnimeSource>) :
    (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        if (currentSource != animeSources[index]) {
            PreferenceStore.setAnimeSource(animeSources[index])
        }
    }
}
