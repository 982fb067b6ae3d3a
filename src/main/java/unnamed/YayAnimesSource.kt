/*
 * Scrapes a second anime site into Anime, Episode and LinkPlay entries through the same
 * AnimeLoader overrides. searchSync reads the result list, and loadDetailSync fills year, movie
 * flag and episodes, building series links from the episode count rather than reading them from
 * the page. emitLinkPlays fetches one episode page and then runs getStreamLinks and getVideoLinks
 * on the same HTML. Each of those two emits exactly one list, possibly empty, so a subscriber sees
 * two emissions whenever the page fetch succeeds.
 */
package unnamed

import io.reactivex.ObservableEmitter

import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray

import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.model.Anime
import xyz.gl.animesgratisbr.model.Episode
import xyz.gl.animesgratisbr.model.LinkPlay

class YayAnimesSource : AnimeLoader() {
    
    override fun getAnimeSource(): AnimeSource = AnimeSource.YAYANIMES
    
    override fun searchSync(keyword: String): List<Anime> {
        val list = ArrayList<Anime>()
        try {
            val client = YayAnimesApi.YayAnimesClient.getInstance()
            val query = keyword.lowercase(Locale.ROOT)
            
            // Spaces become "+" after lowercasing, so "One Piece" is sent as "one+piece".
            val response = client.search(query.replace(" ", "+")).execute()
            val body = response.body()!!.string()
            val doc = HtmlParser.parse(body)
            
            val animes = doc.select("div.contentBox").select("li")
            
            for (element in animes) {
                // An li without an anchor throws here and ends the loop; entries already added are
                // still returned.
                val linkElement = element.selectFirst("a")!!
                val link = linkElement.attr("href")
                var title = linkElement.text()
                // The check is case-sensitive and runs before cleanup. Example: "One Piece Dublado
                // (2)" sets isDubbed, "Dub.+" cuts it to "One Piece ", and trim gives "One Piece".
                val isDubbed = title.contains("Dub")
                
                title = title.replace("Dub.+".toRegex(), "")
                title = title.replace("\\(.+\\)".toRegex(), "").trim()
                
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
            val client = YayAnimesApi.YayAnimesClient.getInstance()
            val response = client.getPage(anime.link).execute()
            val body = response.body()!!.string()
            val doc = HtmlParser.parse(body)
            
            // Get year
            val infoText = doc.select("table.info-geral").text()
            // The year is the first four-digit run anywhere in the info table's text.
            anime.year = RegexUtils.find(infoText, "\\d{4}")
            
            // Getting episodes
            val episodes = ArrayList<Episode>()
            val count = doc.selectFirst("span.num-episodio")!!.text()
            
            // Count text without "Episódio" marks a movie, whose parts come from div.box-episodio3
            // hrefs with empty numbers.
            anime.isMovie = !count.contains("Episódio")
            
            if (anime.isMovie) {
                val movieList = doc.select("div.box-episodio3")
                for (episode in movieList) {
                    val episodeLink = episode.attr("href")
                    episodes.add(Episode(episodeLink, ""))
                }
            } else {
                // Series episodes are derived from the first number in the count. Example: link
                // ".../naruto/" with "220 Episódios" yields ".../naruto-episodio-1/" through
                // ".../naruto-episodio-220/". The replacement needs anime.link to end in a slash.
                val lastEpisode = RegexUtils.find(count, "\\d+").toInt()
                if (lastEpisode > 0) {
                    for (i in 1..lastEpisode) {
                        val epLink = anime.link.replace("\\/\$".toRegex(), "-episodio-$i/")
                        episodes.add(Episode(epLink, i.toString()))
                    }
                }
            }
            
            // Assigned only after building completes, so a failure keeps the previous episodes.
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
            val client = YayAnimesApi.YayAnimesClient.getInstance()
            val response = client.getPage(episode.link, anime.link).execute()
            val body = response.body()!!.string()
            
            // Extract stream links
            getStreamLinks(body, episode.link, anime.isDubbed, emitter)
            
            // Extract video links
            getVideoLinks(body, anime.isDubbed, emitter)
            
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
    }
    
    /**
     * Collects every source in the inline player config. The list is emitted after the catch, so a
     * failure still sends whatever was gathered.
     */
    fun getStreamLinks(html: String, refererLink: String, isDubbed: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        
        try {
            val client = YayAnimesApi.YayAnimesClient.getInstance()
            
            // Player sources JSON
            val jsonStream = RegexUtils.findGroup(html, "sources:\\s?(\\[[^\\]]+\\])", 1)
            // The capture stops at the first "]", so the sources array must not contain a nested
            // array.
            val jsonArray = JSONArray(jsonStream)
            AppLogger.log("YAYANIMES", jsonArray.toString())
            
            val totalStreams = jsonArray.length()
            for (i in 0 until totalStreams) {
                val stream = jsonArray.getJSONObject(i)
                val type = stream.getString("type")
                
                // An hls source expands into one entry per variant in its master playlist, each
                // with its own resolution and the episode referer.
                if (type == "hls") {
                    val hls = stream.getString("file")
                    
                    // Getting available resolutions
                    val response = client.getPage(hls, refererLink).execute()
                    val m3u8 = response.body()!!.string()
                    
                    // Each STREAM-INF line supplies the height and the following line the URL.
                    // Example: "...RESOLUTION=1280x720" followed by "720/index.m3u8" yields
                    // resolution 720 with that URL as written.
                    val matcher = Pattern.compile(
                        "#EXT-X-STREAM-INF.+RESOLUTION=\\d+x(\\d+).*\\n(.+)"
                    ).matcher(m3u8)
                    
                    while (matcher.find()) {
                        val hlsLink = matcher.group(2)
                        val resolution = matcher.group(1).toInt()
                        val label = "[${getAnimeSource().animeSourceCode}][Hls]"
                        
                        links.add(
                            LinkPlay(
                                hlsLink,
                                label,
                                resolution,
                                referer = refererLink,
                                isDubbed = isDubbed
                            )
                        )
                    }
                } else {
                    val link = stream.getString("file")
                    // Other sources take their resolution from the label through parseQuality with
                    // 480 as second argument, and they carry no referer.
                    val resolution = RegexUtils.parseQuality(stream.getString("label"), 480)
                    val label = "[${getAnimeSource().animeSourceCode}][GV]"
                    
                    links.add(LinkPlay(link, label, resolution, isDubbed = isDubbed))
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        
        emitter.onNext(links)
    }
    
    fun getVideoLinks(html: String, isDubbed: Boolean, emitter: ObservableEmitter<List<LinkPlay>>) {
        val links = ArrayList<LinkPlay>()
        
        try {
            val doc = HtmlParser.parse(html)
            val videos = doc.select("video.videoID")
            
            for (video in videos) {
                val sources = video.select("source")
                
                for (source in sources) {
                    val link = source.attr("src")
                    
                    // A link without itag falls back to "0", which maps to 240.
                    val itag = Integer.parseInt(
                        RegexUtils.findGroup(link, "itag=(\\d+)", 1, "0")
                    )
                    
                    // Example: itag 22 gives 720 and itag 38 gives 3072; any unlisted value gives
                    // 240.
                    val resolution = when (itag) {
                        18 -> 360
                        22 -> 720
                        37 -> 1080
                        38 -> 3072
                        else -> 240
                    }
                    
                    val label = "[${getAnimeSource().animeSourceCode}][GV]"
                    links.add(LinkPlay(link, label, resolution, isDubbed = isDubbed))
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        
        // Emitted after the catch, so this list goes out even when it is empty or cut short.
        emitter.onNext(links)
    }
}
