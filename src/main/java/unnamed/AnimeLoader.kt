/*
 * Finds playable video links for an anime, either from the site it came from or by searching other
 * sites for the same title. Subclasses provide blocking search, detail, episode and link calls for
 * one source. The base class wraps those calls in RxJava Observables and checks search hits
 * against the original by title, single-entry flag, year and episode name. The companion picks a
 * loader for each source and subscribes to every enabled one. It passes embed links to
 * host-specific resolvers chosen by URL text, and records each resolved URL in a list shared by
 * all callers. Before loading, a loader can open its site in a hidden WebView so the site's
 * cookies and user agent are saved.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.api.animesking.AnimeskingLoader
import xyz.gl.animesgratisbr.api.animesup.AnimesupLoader
import xyz.gl.animesgratisbr.api.anitube.AnitubeLoader
import xyz.gl.animesgratisbr.api.myanimelist.MyanimelistLoader
import xyz.gl.animesgratisbr.api.nowanimes.NowanimesLoader
import xyz.gl.animesgratisbr.api.provider.Rovideo
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.CategorySection
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

abstract class AnimeLoader {

    /**
     * Taken from the runtime class, so it is the subclass's simple name rather than the name of
     * this abstract class.
     */
    val sourceName = javaClass.simpleName

    abstract fun getAnimeSource(): AnimeSource

    /**
     * placeName receives the cookie string and views receives the WebView's user agent. Both are
     * stored against the source's URL through CookieHelper.
     */
    private fun setCookies(placeName: String, views: String) {
        AppLogger.wtf("COOKIE LOADER", placeName)
        CookieHelper.setCookie(placeName, getAnimeSource().url)
        CookieHelper.setUserAgent(views, getAnimeSource().url)
    }

    // Opens the source site in a tiny WebView so its cookies and user agent can be captured
    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("DEPRECATION")
    private fun loadCookieWebView(container: ViewGroup) {
        val web = WebView(container.context)
        // The WebView is one dp square and is added to the container, so the page loads without
        // taking visible space. refreshLoaders removes it after ten seconds.
        val size = DisplayUtils.dpToPx(container.context, 1f).toInt()
        web.layoutParams = ViewGroup.LayoutParams(size, size)
        container.addView(web)
        // Scripts, DOM storage and the database are enabled so that scripts on the page can run
        // and set their cookies before the load finishes.
        web.settings.javaScriptEnabled = true
        web.settings.allowContentAccess = true
        web.settings.allowFileAccess = true
        web.settings.domStorageEnabled = true
        web.settings.databaseEnabled = true

        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // onPageFinished can run more than once, for example after redirects. Each run
                // reads the cookies now stored for the source URL and overwrites the saved ones. A
                // null or empty cookie string leaves the saved values unchanged.
                val cookie = CookieManager.getInstance().getCookie(getAnimeSource().url)
                if (!cookie.isNullOrEmpty())
                    setCookies(cookie, web.settings.userAgentString)

                AppLogger.wtf(
                    "COOKIE ${getAnimeSource().url}",
                    CookieHelper.getCookie(getAnimeSource().url)
                )
            }
        }

        web.loadUrl(getAnimeSource().url)
        AppLogger.wtf("COOKIE LOADER", getAnimeSource().url)
    }


    /**
     * Defaults to false. Only subclasses that override this to return true get the cookie WebView
     * from setupCookieLoader.
     */
    open fun hasWebView(): Boolean {
        return false
    }


    open fun setupCookieLoader(container: ViewGroup) {
        if (hasWebView()) {
            loadCookieWebView(container)
        }
    }

    /**
     * Milliseconds. loadLinksFromSources passes this to delay(), so each emission from this loader
     * is held back by this amount; the default of 0 adds no wait.
     */
    open fun getRequestDelay(): Long {
        return 0L
    }

    /**
     * episodeNumber is an index into animeRaw.episodes, not the episode's own number. If the anime
     * belongs to this source, the links for that episode are emitted directly. Otherwise this
     * source is searched and every title match is checked. Each checked candidate gives at least
     * one onNext, an empty list when it is rejected, and onComplete follows the last one. An
     * exception thrown inside create reaches the subscriber as onError.
     */
    fun loadLinkPlays(
        animeRaw: Anime,
        episodeNumber: Int
    ): Observable<List<LinkPlay>> {
        return Observable.create { emitter ->
            if (getAnimeSource() == animeRaw.animeSource) {
                emitLinkPlays(
                    animeRaw.episodes[episodeNumber],
                    animeRaw,
                    emitter
                )

            } else {

                animeRaw.getTitleRemovedUselessCharacter()
                val anis = searchSync(
                    animeRaw.getSearchName()
                )
                // Only title matches go on to matchingAnime. Each of them costs one loadDetailSync
                // call and, if accepted, one loadEpisodesSync call.
                val matched = findAnimeInList(animeRaw, anis)
                for (rawAnime in matched) {
                    val ani = matchingAnime(animeRaw, rawAnime)
                    AppLogger.wtf("Loader", "$ani")
                    if (ani != null) {
                        var episodeList = loadEpisodesSync(ani)
                        AppLogger.wtf("Loader", "$episodeList")

                        if (episodeList.isNotEmpty()) {
                            // For entries not marked single, only episodes whose name equals the
                            // requested episode's name are kept. Single entries keep the whole
                            // episode list, and every episode in it gets its links emitted.
                            if (!ani.isSingleAnime) {
                                episodeList = findEpisode(
                                    animeRaw.episodes[episodeNumber],
                                    episodeList,
                                    animeRaw.season
                                )
                            }


                            if (episodeList.isNotEmpty()) {
                                for (episode in episodeList) {
                                    emitLinkPlays(
                                        episode,
                                        ani,
                                        emitter
                                    )
                                }
                            } else {
                                // An empty list still counts as an emission for this candidate.
                                // handleLinks ignores empty lists, so nothing reaches the
                                // callback.
                                emitter.onNext(emptyList())
                            }


                        } else {
                            emitter.onNext(emptyList())
                        }
                    } else {
                        emitter.onNext(emptyList())
                    }
                }


            }

            // If the search finds no title match, the loop does not run and the only signal sent
            // is completion.
            emitter.onComplete()
        }


    }

    abstract fun loadDetailSync(anime: Anime): Anime

    abstract fun loadEpisodesSync(anime: Anime): List<Episode>


    open fun loadLinkPlaySync(
        episode: Episode,
        anime: Anime?
    ): List<LinkPlay> {
        return emptyList()
    }


    /**
     * Emits the result of loadLinkPlaySync once. Subclasses may override this to emit several
     * times. Completion is left to loadLinkPlays, which calls it after all candidates are done.
     */
    open fun emitLinkPlays(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val links = loadLinkPlaySync(
            episode,
            anime
        )
        emitter.onNext(links)
    }

    abstract fun searchSync(term: String): List<Anime>

    /**
     * The default source body never calls the emitter, so subscribers receive neither items nor
     * completion unless a subclass overrides this.
     */
    open fun loadCategories(): Observable<List<CategorySection>> {
        return Observable.create { }
    }

    /**
     * Runs the blocking call on whatever scheduler the subscriber chooses. Emits exactly one list
     * and then completes.
     */
    fun loadEpisodes(anime: Anime): Observable<List<Episode>> {

        return Observable.create { emitter ->


            emitter.onNext(
                loadEpisodesSync(anime)
            )
            emitter.onComplete()
        }


    }

    open fun loadAnimesEmpty(anime: Anime): Observable<List<Anime>> {
        return Observable.create { }
    }

    /**
     * Fetches the candidate's full details first, because search results may lack the single-entry
     * flag and the release date. Returns the detailed copy only when both the flag and the year
     * agree; otherwise it logs the mismatch and returns null.
     */
    fun matchingAnime(rawAnime: Anime, candidate: Anime): Anime? {
        val anime = loadDetailSync(
            candidate
        )
        if (rawAnime.isSingleAnime == anime.isSingleAnime) {
            val matches = matchesYear(rawAnime, anime)
            if (matches) {
                return anime
            } else {
                AppLogger.wtf("Loader", "${rawAnime.releaseDate} ${anime.releaseDate}")
            }
        } else {
            AppLogger.wtf("Loader", "${rawAnime.isSingleAnime} ${anime.isSingleAnime}")
        }
        return null
    }

    fun findAnimeInList(
        animeRaw: Anime,
        animes: List<Anime>
    ): List<Anime> {
        val matched = mutableListOf<Anime>()
        for (anime in animes) {
            if (matchesTitle(animeRaw, anime)) {
                matched.add(anime)
            } else {
                AppLogger.wtf(
                    "Loader",
                    "${animeRaw.getTitleRemovedUselessCharacter()} ${anime.getTitleRemovedUselessCharacter()}"
                )

            }
        }
        return matched
    }

    /**
     * Cleaned titles are compared without regard to case. The alternative-title checks use the raw
     * titles and are case-sensitive; for example, a raw title "X" matches a candidate whose
     * alternativeTitle is "X".
     */
    open fun matchesTitle(rawAnime: Anime, anime: Anime): Boolean {
        val rt = rawAnime.getTitleRemovedUselessCharacter().lowercase()
        val at = anime.getTitleRemovedUselessCharacter().lowercase()
        return rt == at || (rawAnime.title == anime.alternativeTitle || rawAnime.alternativeTitle == anime.title)
    }

    /**
     * Compares the first four characters of each date; for example, "2019-04-06" and "2019" match
     * because both begin with "2019". If either date is empty the result is false, so candidates
     * without a date are rejected. A non-empty date shorter than four characters throws.
     */
    open fun matchesYear(rawAnime: Anime, anime: Anime): Boolean {
        if (rawAnime.releaseDate.isNotEmpty() && anime.releaseDate.isNotEmpty()) {
            if (rawAnime.releaseDate
                    .substring(0, 4) == anime.releaseDate
                    .substring(0, 4)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Matches on exact equality of the name. All episodes with that name are returned, and the
     * result is empty if none match.
     */
    open fun findEpisode(
        episode: Episode,
        episodes: List<Episode>,
        episodeMax: Int
    ): List<Episode> {
        val found = mutableListOf<Episode>()
        for (rawEpisode in episodes)
            if (episode.name == rawEpisode.name) {
                found.add(rawEpisode)
            }

        return found
    }

    open fun loadDetailEmpty(): Observable<Anime> {
        return Observable.create { }
    }

    fun loadDetail(anime: Anime): Observable<Anime> {
        return Observable.create { emitter ->


            emitter.onNext(
                loadDetailSync(anime)
            )
            emitter.onComplete()
        }
    }

    fun searchAnimes(search: String): Observable<List<Anime>> {

        return Observable.create { emitter ->


            emitter.onNext(
                searchSync(search)
            )
            emitter.onComplete()
        }


    }


    companion object {
        /**
         * Shared by every call in the process. A URL that has been through resolveLink once is
         * skipped afterwards, and nothing in this class removes entries.
         */
        private val playedUrls = arrayListOf<String>()

        /**
         * Empty lists are dropped. For example, [embed A, direct B] resolves A and sends B to the
         * callback as a one-element list.
         */
        private fun handleLinks(
            context: Context,
            lr: LinkCallback,
            links: List<LinkPlay>
        ) {

            if (links.isNotEmpty()) {
                // If any link is an embed, each embed is resolved and each other link goes to the
                // callback as it is. Otherwise the whole list goes to the callback unchanged.
                if (hasIframeLink(links)) {
                    for (link in links) {
                        if (link.isIframe) resolveLink(context, link, lr) else lr.onLinksLoaded(listOf(link))
                    }
                } else {
                    lr.onLinksLoaded(links)
                }
            }
        }


        private fun logError(throwable: Throwable) {
            AppLogger.logException(java.lang.Exception(throwable))
        }

        /**
         * Returns a new loader instance on every call. Because when is used as an expression
         * without else, it must cover every AnimeSource value, so a new enum value needs a branch
         * here.
         */
        fun fromSource(animeSource: AnimeSource): AnimeLoader {
            return when (animeSource) {
                AnimeSource.ANIMEHAY -> AnimehaySource()
                AnimeSource.CRUNCHYROLL -> CrunchyrollSource()
                AnimeSource.MYANIMELIST -> MyanimelistLoader()
                AnimeSource.YAYANIMES -> YayAnimesSource()
                AnimeSource.ANIMESONEHD -> AnimesOneHdSource()
                AnimeSource.ANIMESGRATISBR -> AnimesGratisBrSource()
                AnimeSource.ANIMESONLINEBR -> AnimesOnlineBrSource()
                AnimeSource.MYANIMESONLINE -> MyAnimesOnlineSource()
                AnimeSource.ANIMESLOG -> AnimesLogSource()
                AnimeSource.MEUSANIMES -> MeusAnimesSource()
                AnimeSource.ANICLUBE -> AniClubeSource()
                AnimeSource.MEUANIME -> MeuanimeSource()
                AnimeSource.NOWANIMES -> NowanimesLoader()
                AnimeSource.ANIMESKING -> AnimeskingLoader()
                AnimeSource.ANITUBE -> AnitubeLoader()
                AnimeSource.ANIMESUP -> AnimesupLoader()
                AnimeSource.ANIMESONLINE -> AnimesOnlineSource()
            }
        }

        /**
         * Only the listed sources that are not disabled are considered, and of those only loaders
         * whose hasWebView returns true add a WebView. After ten seconds every child of the
         * container is removed, including views not added here, which also stops any page that has
         * not finished loading.
         */
        fun refreshLoaders(container: ViewGroup) {
            val sources = getLoaderSources().toMutableList()
            val disabledSources = StringsHelper.getDisabledSources()
            val enabledSources = sources.filter { !disabledSources.contains(it) }

            for (source in enabledSources) {
                fromSource(source).setupCookieLoader(container)
            }

            container.postDelayed({
                container.removeAllViews()
            }, 10000L)
        }

        /**
         * The first matching branch wins, so order matters; a URL containing two of these markers
         * goes to the earlier branch. A URL that matches none of them produces no links but is
         * still recorded in playedUrls.
         */
        private fun resolveLink(
            context: Context,
            linkPlay: LinkPlay,
            lr: LinkCallback
        ) {
            val url = linkPlay.link

            AppLogger.wtf("LOADER", url)
            if (!playedUrls.contains(url)) {
                if (Regex("https?:\\/\\/([^\\/]+)\\/v\\/([^\\/?]+)").matches(url)) {
                    FeurlLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.headers,
                        lr
                    )

                } else if (url.contains("ok.ru")) {

                    OkRuLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("drive.google")) {
                    DriveLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.title,
                        lr
                    )
                } else if (DirectStreamResolver.accepts(url)) {
                    DirectStreamResolver.resolve(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("moekawaii")) {
                    MoekawaiiLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.title,
                        linkPlay.referer,
                        lr
                    )

                } else if (url.contains("streamvn")) {
                    StreamVnLinks.loadPlayLinks(
                        url,
                        linkPlay.label,
                        linkPlay.title,
                        linkPlay.referer,
                        lr
                    )

                } else if (url.contains("lotus.vn")) {
                    LotusLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )

                } else if (url.contains("vidstreaming")) {
                    VidStreamingLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("cloud9")) {
                    Cloud9LinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("mixdrop")) {
                    MixdropLinkLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("mp4upload")) {
                    Mp4UploadLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.quality,
                        linkPlay.headers,
                        lr
                    )
                } else if (Regex("uptostream|uptobox").containsMatchIn(url)) {
                    UptoStreamLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("gounlimited")) {
                    GoUnlimitedLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("streamx.me")) {
                    StreamxSource.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("openstream.io") && url.contains("hls")) {
                    OpenStreamLoader.loadLinks(
                        url,
                        linkPlay.label,
                        lr
                    )

                } else if (url.contains("streamtape")) {
                    StreamtapeLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        linkPlay.headers,
                        lr
                    )
                } else if (url.contains("dood.to")) {
                    DoodLoader.fetchLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("mp4.sh")) {
                    Mp4ShLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("gogo-stream")) {
                    GogoStreamLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("rovideo")) {
                    Rovideo.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )

                } else if (url.contains("vodstream.xyz")) {
                    VodStreamLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        linkPlay.headers,
                        lr
                    )
                } else if (url.contains("gogo-play")) {
                    GogoPlayLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("cdnlow.xyz")) {
                    CdnLowLoader.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.referer,
                        lr
                    )
                } else if (url.contains("facebruek")) {
                    EmbedApi.loadLinks(
                        url,
                        linkPlay.label,
                        linkPlay.headers,
                        linkPlay.referer,
                        lr
                    )

                } else if (url.contains("youtube")) {
                    YoutubeExtractor.extract(
                        context,
                        url,
                        linkPlay.label,
                        lr
                    )
                } else if (url.contains("blogger")) {
                    BloggerLinkFetcher.fetchLinks(
                        url,
                        linkPlay.label,
                        linkPlay.isDubbed,
                        lr
                    )
                }
                // Recorded after dispatch, whatever branch ran. A repeat of the same URL, from
                // this source or another, is then ignored even if the first attempt produced no
                // links.
                playedUrls.add(url)

            }
        }

        private fun hasIframeLink(links: List<LinkPlay>): Boolean {
            return links.any {
                it.isIframe
            }
        }

        /**
         * Twelve of the seventeen sources that fromSource handles. The other five are only queried
         * when an anime comes from them directly.
         */
        fun getLoaderSources(): List<AnimeSource> {
            return listOf(
                AnimeSource.CRUNCHYROLL,
                AnimeSource.YAYANIMES,
                AnimeSource.ANIMESONEHD,
                AnimeSource.ANIMESONLINEBR,
                AnimeSource.MEUSANIMES,
                AnimeSource.ANICLUBE,
                AnimeSource.MEUANIME,
                AnimeSource.NOWANIMES,
                AnimeSource.ANIMESKING,
                AnimeSource.ANITUBE,
                AnimeSource.ANIMESUP,
                AnimeSource.ANIMESONLINE
            )
        }

        /**
         * The anime's own source always goes first. The other listed sources are added only when
         * both preferences are true; for example, if the own source is ANITUBE and ANIMESUP is
         * disabled, ten more sources follow. Each loader is queried on the io scheduler and its
         * results arrive on the main thread. Disposing the returned group cancels all pending
         * loads.
         */
        fun loadLinksFromSources(
            context: Context,
            anime: Anime,
            episodeNumber: Int,
            lr: LinkCallback
        ): CompositeDisposable {
            val sources = mutableListOf(anime.animeSource)
            if (PreferenceStore.getChecked() && PreferenceStore.getMatchId()) {
                sources.addAll(
                    getLoaderSources()
                        .filter { it != anime.animeSource })


                val disabledSources = StringsHelper.getDisabledSources()

                // removeAll also removes the anime's own source if it is disabled, which can leave
                // the loop with nothing to subscribe to.
                sources.removeAll(disabledSources)
            }
            val group = CompositeDisposable()
            for (watchOption in sources) {
                val loader = fromSource(watchOption)

                val subscribe = loader.loadLinkPlays(
                    anime,
                    episodeNumber
                )
                    .delay(
                        loader.getRequestDelay(),
                        TimeUnit.MILLISECONDS
                    )
                    .subscribeOn(
                        Schedulers.io()
                    )
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    )
                    .subscribe(
                        {
                            handleLinks(
                                context, lr,
                                it
                            )
                        },
                        {

                            // Errors are only logged; the callback is not told that this source
                            // failed, and the other sources keep going.
                            logError(
                                it
                            )
                        }

                    )

                group.add(subscribe)
            }

            return group
        }
    }


}
