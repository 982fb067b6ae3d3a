/*
 * Lets screens show a banner without knowing its ad network. A subclass attaches and loads the
 * banner, reports through the listener, and frees it in onDestroy, which by default does nothing.
 */
package xyz.gl.animesgratisbr.ads

import android.content.Context
import android.widget.RelativeLayout

/** A banner ad of some network, shown in a container and reporting to [listener]. */
abstract class BannerWrapper(context: Context, val listener: Listener) {

    interface Listener {
        fun onBannerLoaded()
        fun onBannerFailedToLoad()
        fun onBannerClick()
    }

    /** Puts the banner into [parent] and loads it. */
    abstract fun attachTo(parent: RelativeLayout)

    open fun onDestroy() {}
}
