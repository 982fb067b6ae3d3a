/*
 * Shows the home page of the source stored in PreferenceStore, read each time its url is needed.
 */
package unnamed

/** The stored source's site, for sources without a screen of their own. */
class DefaultSourceFragment : BaseWebFragment() {

    override fun getBaseUrl(): String = PreferenceStore.getAnimeSource().url

    override fun getFullUrl(): String = super.getFullUrl() + getBaseUrl()
}
