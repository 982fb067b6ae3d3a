/*
 * Scrapes playable video links from an embed page. loadPlayLinks fetches the embed page and pulls
 * a JSON URL from it. It then fetches that URL with the embed page as Referer and, for each array
 * element, turns the script-style sources list in player_jw into LinkPlay entries. The work runs
 * on the IO scheduler, and each element's list reaches the callback on the Android main thread.
 * api lazily builds one shared client whose Referer and Origin interceptors are given the embed
 * host.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.ObservableOnSubscribe

import xyz.gl.animesgratisbr.model.LinkPlay

import org.json.JSONArray
import org.json.JSONObject

import java.util.regex.Pattern

object StreamVnLinks {
    private var instance: StreamVnApi? = null

    /**
     * The getter is synchronized, so only one client is built even if the first calls race.
     */
    @get:Synchronized
    val api: StreamVnApi
        get() {
            if (instance == null) {
                val httpClientBuilder = OkHttpClient.Builder()
                httpClientBuilder.addInterceptor(RefererInterceptor("https://embed.streamvn.com"))
                httpClientBuilder.addInterceptor(OriginInterceptor("https://embed.streamvn.com"))

                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.NONE

                httpClientBuilder.addInterceptor(logging)

                instance = Retrofit.Builder()
                    .baseUrl("https://embed.streamvn.com")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClientBuilder.build())
                    .build()
                    .create(StreamVnApi::class.java)
            }

            return instance!!
        }

    fun loadPlayLinks(
        linkEmbed: String,
        label: String,
        subtitle: String,
        referer: String,
        callback: LinkCallback
    ) {
        // Any exception stops parsing, is printed, and is followed by onComplete. The callback may
        // then get fewer lists or none, and the error handler below never sees these failures.
        Observable.create(ObservableOnSubscribe<List<LinkPlay>> { emitter ->
            try {
                val body = api
                    .getPage(linkEmbed, referer)
                    .execute()
                    .body()!!
                val jsonUrl = RegexUtils.findGroup(body.string(), "url[^']+'([^']+)", 1)
                    .let { if (it.startsWith("//")) "https:$it" else it }

                // The embed URL is sent as Referer for this second request, not the caller's
                // referer.
                val data = api
                    .getPage(jsonUrl, linkEmbed)
                    .execute()
                    .body()!!

                val responseText = data.string()

                JSONArray(responseText).let { array ->
                    (0 until array.length()).forEach {
                        val player_jw = array
                            .getJSONObject(it)
                            .getString("player_jw")

                        // The bracketed list after "sources" is captured, and its bare keys are
                        // quoted so JSONObject can parse it. For example,
                        // {file:"a.mp4",label:"720p"} becomes {"file":"a.mp4","label":"720p"}.
                        val sources = RegexUtils
                            .findGroup(player_jw, "sources[^\\[]+(\\[([^\\[]|\\n)+\\])", 1)
                            .replace("file:", "\"file\":")
                            .replace("type:", "\"type\":")
                            .replace("label:", "\"label\":")

                        // Each source object must sit on its own line. The dot does not match
                        // newlines, and the greedy .+ would span from the first { to the last } on
                        // a line.
                        val p = Pattern.compile("\\{.+\\}")
                        val m = p.matcher(sources)

                        val linkPlays = mutableListOf<LinkPlay>()
                        while (m.find()) {
                            val source = m.group()
                            val jsonSource = JSONObject(source)

                            val url = jsonSource.getString("file")
                            val sourceLabel = jsonSource.getString("label")
                            // A label "720p" with the pattern \d+ gives 720, and 480 is the
                            // fallback passed for labels without digits.
                            val quality = RegexUtils.findFirstOrDefault(sourceLabel, "\\d+", "480")
                            // Each link carries the caller's label, not sourceLabel, and uses
                            // linkEmbed as its referer.
                            linkPlays.add(LinkPlay(url, label, Integer.parseInt(quality), referer = linkEmbed))
                        }
                        // onNext runs once per array element, so onLinksLoaded may be called
                        // several times for one load.
                        emitter.onNext(linkPlays)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { link ->
                    callback.onLinksLoaded(link)
                },
                { err ->
                    AppLogger.logError(Exception(err))
                }
            )
    }

}
