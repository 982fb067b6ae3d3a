/*
 * Scrapes one anime site into the shared Anime, Episode and LinkPlay models through the
 * AnimeLoader overrides. searchSync turns a results page into bare Anime entries. loadDetailSync
 * fetches an entry's page to fill year, movie flag and episodes, and loadEpisodesSync just hands
 * that stored list back. emitLinkPlays loads an episode page and tries the embedded player first,
 * then posts one form request per external video anchor; each usable link reaches the emitter as
 * its own one-item list. Each method that fetches catches and logs its own exceptions, so callers
 * get partial or empty results instead of a throw.
 */
package unnamed

import io.reactivex.ObservableEmitter

import java.util.Locale

import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class AnimesOnlineBrSource : AnimeLoader() {
    
    override fun getAnimeSource(): AnimeSource = AnimeSource.ANIMESONLINEBR
    
    override fun searchSync(keyword: String): List<Anime> {
        val list = ArrayList<Anime>()
        try {
            val client = AnimesOnlineBrApi.AnimesOnlineBrClient.getInstance()
            // Locale.ROOT keeps the lowercased query the same whatever the device language is.
            val query = keyword.lowercase(Locale.ROOT)
            
            val response = client.search(query).execute()
            // A null body makes !! throw, and the catch then returns the list as built so far,
            // which is empty at this point.
            val body = response.body()!!.string()
            val doc = HtmlParser.parse(body)
            
            val animes = doc.select("div#content-animes")
                .select("article")
                .select("a")
            
            for (element in animes) {
                val link = AnimesOnlineBrApi.AnimesOnlineBrClient.BASE_URL + "/" + element.attr("href")
                var title = element.attr("title")
                // Dub status is read before cleanup because cleanup removes the word. Example:
                // "Naruto (2002) Dublado" sets isDubbed, becomes "Naruto  Dublado" after the first
                // replace, then "Naruto" after the second replace and trim.
                val isDubbed = title.contains("Dublado")
                
                title = title.replace("\\(.+\\)".toRegex(), "")
                title = title.replace("Dublado.*".toRegex(), "").trim()
                
                val anime = Anime(
                    link,
                    title,
                    "",
                    false,
                    "",
                    animeSource = getAnimeSource(),
                    isDubbed = isDubbed
                )
                list.add(anime)
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        return list
    }
    
    override fun loadDetailSync(anime: Anime): Anime {
        try {
            val client = AnimesOnlineBrApi.AnimesOnlineBrClient.getInstance()
            val response = client.getPage(anime.link).execute()
            val body = response.body()!!.string()
            val doc = HtmlParser.parse(body)
            
            // Get year
            anime.year = doc.selectFirst("span[itemprop=copyrightYear]")!!.text()
            
            // Check if movie
            val episodeList = doc.select("section#list-epis").text()
            // A movie is assumed whenever the section text lacks "Episódio", so an empty or absent
            // section also counts as a movie.
            anime.isMovie = !episodeList.contains("Episódio")
            
            // Get episodes
            val episodes = ArrayList<Episode>()
            val epElements = doc.select("section#list-epis").select("a")
            
            for (epElement in epElements) {
                val epLink = epElement.attr("href")
                val epTitle = epElement.text()
                // Example: "Episódio 07" captures "7" and "Episódio12" captures "12"; the optional
                // single zero drops one leading zero.
                val epNumber = RegexUtils.findGroup(epTitle, "Episódio\\s?0?([1-9]\\d*)", 1)
                
                episodes.add(Episode(epLink, epNumber))
            }
            
            // The list is assigned only after the loop finishes, so a failure inside it leaves the
            // previous episodes on the anime.
            anime.episodes = episodes
            
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        return anime
    }
    
    override fun loadEpisodesSync(anime: Anime): List<Episode> {
        // Episodes are filled in by loadDetailSync
        return anime.episodes
    }
    
    override fun emitLinkPlays(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val client = AnimesOnlineBrApi.AnimesOnlineBrClient.getInstance()
            val response = client.getPage(episode.link, anime.link).execute()
            val body = response.body()!!.string()
            
            // Extract the embedded player's video
            getLinkOfGoogleDrive(body, anime.isDubbed, episode.link, emitter)
            
            // Extract external video sources
            val doc = HtmlParser.parse(body)
            // Each anchor yields one more request, with its lang attribute as vid and its text as
            // tipo. The body is parsed again here, independently of the embedded-player lookup
            // above.
            val contentVideo = doc.select("div#contentVideo").select("a")
            
            for (video in contentVideo) {
                val vid = video.attr("lang")
                val tipo = video.text()
                getLinksOfExternalURL(vid, tipo, anime.isDubbed, episode.link, emitter)
            }
            
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }
    
    /**
     * Takes the src of the first source tag inside video#my-video. A missing element throws
     * through !! and is only logged, so nothing is emitted.
     */
    fun getLinkOfGoogleDrive(
        html: String, 
        dubbed: Boolean, 
        refererLink: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val doc = HtmlParser.parse(html)
            val videoElement = doc.selectFirst("video#my-video")!!
            val sourceElement = videoElement.selectFirst("source")!!
            val link = sourceElement.attr("src")
            
            if (link.isNotEmpty()) {
                val linkPlay = LinkPlay(
                    link,
                    "[${getAnimeSource().animeSourceCode}][DR]",
                    720,
                    referer = refererLink,
                    isDubbed = dubbed
                )
                // size is read only after checkSize() runs, so this call has to stay ahead of the
                // filter.
                linkPlay.checkSize()
                
                // Only links whose size is positive reach the subscriber.
                if (linkPlay.size > 0) {
                    emitter.onNext(listOf(linkPlay))
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }
    
    /**
     * Posts tipo and vid as a form with the episode referer and reads the first source tag of the
     * reply. The link gets the same label, fixed 720 resolution and size filter as the embedded
     * one.
     */
    fun getLinksOfExternalURL(
        vid: String, 
        tipo: String, 
        dubbed: Boolean, 
        refererLink: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val client = AnimesOnlineBrApi.AnimesOnlineBrClient.getInstance()
            // Values go in as-is: vid "abc" and tipo "HD" give "tipo=HD&vid=abc".
            val body = RegexUtils.createFormBody("tipo=$tipo&vid=$vid")
            
            val response = client.video(body, refererLink).execute()
            val html = response.body()!!.string()
            
            val doc = HtmlParser.parse(html)
            val sourceElement = doc.selectFirst("source")!!
            val link = sourceElement.attr("src")
            
            if (link.isNotEmpty()) {
                val linkPlay = LinkPlay(
                    link,
                    "[${getAnimeSource().animeSourceCode}][DR]",
                    720,
                    referer = refererLink,
                    isDubbed = dubbed
                )
                linkPlay.checkSize()
                
                if (linkPlay.size > 0) {
                    emitter.onNext(listOf(linkPlay))
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }
}
