/*
 * Dismiss callback for the anime source dialog. It compares the source captured at opening with
 * the one now stored. Only on a change does it refresh the summary and recreate the activity.
 */
package xyz.gl.animesgratisbr.view.home

import androidx.preference.Preference

import com.afollestad.materialdialogs.MaterialDialog

import unnamed.PreferenceStore

import xyz.gl.animesgratisbr.api.AnimeSource

internal class SourceConfirmListener(
    private val currentSource: AnimeSource,
    private val fragment: SettingsFragment,
    private val preference: Preference
) :
    (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        if (currentSource != PreferenceStore.getAnimeSource()) {
            fragment.setSourceSummary(preference)
            fragment.requireActivity().recreate()
        }
    }
}
