/*
 * PreferenceStore.init must run here, because every later reader of the settings depends on its
 * field being set.
 */
package xyz.gl.animesgratisbr

import android.app.Application
import unnamed.PreferenceStore

/** Gives the settings their context before any screen, service or receiver runs. */
class AnimeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferenceStore.init(this)
    }
}
