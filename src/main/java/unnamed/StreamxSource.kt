/*
 * Resolves playable links from a streamx embed page. fetchLinks downloads the embed HTML, emits a
 * window.open link when one is present, then parses a JSON sources array into LinkPlay entries and
 * emits them as a second list before completing. loadLinks runs fetchLinks on the IO scheduler and
 * delivers each emitted list to the callback on the main thread. getApi lazily builds one shared
 * Retrofit service with fixed Referer and Origin interceptors, synchronized so that concurrent
 * first calls build it only once.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url
import xyz.gl.animesgratisbr.model.LinkPlay

object StreamxSource
{

    private var api: StreamxApi? = null

    fun fetchLinks(
        linkEmbed: String,
        referer: String,
        animeSource: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try
        {

            var embedHtml = getApi().getEmbed(linkEmbed, referer)
                .execute()
                .body()!!
                .string()

            // Only a non-empty match is used, so pages without a window.open call skip straight to
            // the sources array.
            var openUrl = RegexUtils.findGroup(embedHtml, "window\\.open\\('([^']+)", 1)

            if (openUrl.isNotEmpty()) {

                // Example: a URL ending in "video_480p.mp4" gives 480; with no listed resolution
                // followed by "p" the quality falls back to 720.
                var openQuality = RegexUtils.findGroupOrDefault(openUrl, "(240|360|480|720|1080)p", 1, "720")

                var parsedOpenQuality = openQuality.toInt()

                var openLink = LinkPlay(
                    openUrl,
                    "[$animeSource][DR]",
                    parsedOpenQuality
                )

                emitter.onNext(listOf(openLink))

            }

            // The greedy .+ captures from the first "[" after "sources" to the last "]" on that
            // same line, since . does not cross line breaks.
            var jsonArrayList = RegexUtils.findGroup(embedHtml, "sources.+(\\[.+\\])", 1)

            if (jsonArrayList.isNotEmpty()) {

                val playList = mutableListOf<LinkPlay>()

                val jsonArray = JSONArray(jsonArrayList)

                val size = jsonArray.length()

                if (size > 0) {

                    for (i in 0..size-1) {

                        val item = jsonArray.getJSONObject(i)

                        AppLogger.log("STREAMX", item.toString())

                        val url = item.getString("file")

                        val label = item.getString("label")

                        // A label with digits, e.g. "1080p", gives 1080; a label without digits,
                        // e.g. "HD", takes the resolution from the URL or falls back to 720.
                        val labelQuality = if(RegexUtils.findFirst(label, "\\d+").isEmpty())
                        {
                            RegexUtils.findGroupOrDefault(url, "(240|360|480|720|1080)p", 1, "720")
                        }else{
                            RegexUtils.findFirstOrDefault(label, "\\d+", "720")
                        }

                        var quality = labelQuality.toInt()

                        // The type field is optional; an item without it is treated as not HLS.
                        var isHls = if (item.has("type")) item.getString("type") == "hls" else false

                        // Host checks come first, so an HLS item served from a google URL is still
                        // tagged GV.
                        var tag:String = when {

                            url.contains("google") -> "GV";
                            url.contains("fbcdn") -> "FB";
                            isHls -> "HLS";
                            else -> "EB";

                        };

                        // An m3u8 URL is expanded by M3u8Parser into its own links under the HLS
                        // tag instead of being added as one entry.
                        if(url.contains("m3u8")) {

                            playList.addAll(M3u8Parser.extractLinks(url, "[$animeSource][HLS]"))

                        }else{

                            playList.add(LinkPlay(
                                url,
                                "[$animeSource][$tag]",
                                quality,
                                isHls = isHls
                            ))

                        }

                    }

                }

                // Once a sources array was found, its list is emitted even when it parsed to no
                // entries.
                emitter.onNext(playList)

            }

        }catch (e: Exception)
        {
            AppLogger.logException(e)
        }

        // Reached after success or after a caught failure, so the subscriber is completed in both
        // cases.
        emitter.onComplete()

    }

    fun loadLinks(
        linkEmbed : String,
        animeSource: String,
        referer: String,
        callback: LinkCallback
    ) {
        Observable.create<List<LinkPlay>> { emitter ->

            fetchLinks(linkEmbed, referer, animeSource, emitter)

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links -> deliverLinks(callback, links) },
                { error -> onLinksError(error) }
            )

    }

    private fun deliverLinks(callback: LinkCallback, links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }

    private fun onLinksError(error: Throwable) {}

    @Synchronized
    fun getApi(): StreamxApi {

        // api is null only until the first call builds it; later calls return the same instance.
        if (api == null) {

            val clientBuilder = OkHttpClient.Builder()

            clientBuilder.addInterceptor(RefererInterceptor("https://embed.streamx.me"))

            clientBuilder.addInterceptor(OriginInterceptor("https://embed.streamx.me"))

            val loggingInterceptor = HttpLoggingInterceptor()

            // Level NONE keeps the logging interceptor in the chain but makes it log nothing.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            clientBuilder.addInterceptor(loggingInterceptor)

            api = Retrofit.Builder()
                .baseUrl("https://embed.streamx.me")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JSONConverterFactory.create())
                .client(clientBuilder.build())
                .build()
                .create<StreamxApi>(StreamxApi::class.java)

        }

        return api!!

    }

    interface StreamxApi {

        @GET
        fun getEmbed(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    }

}
