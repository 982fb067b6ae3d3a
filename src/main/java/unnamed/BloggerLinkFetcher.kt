/*
 * Turns a Blogger embed page into LinkPlay entries, one for each stream its player config lists.
 * fetchLinks runs emitStreams on the IO scheduler and hands the resulting list to a LinkCallback
 * on the Android main thread. emitStreams fetches the page through the lazily built bloggerApi,
 * parses the config JSON and maps each stream's format_id to a resolution.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Url

import xyz.gl.animesgratisbr.model.LinkPlay

/**
 * Utility for extracting direct video links from Blogger embedded players.
 */
object BloggerLinkFetcher {

    /**
     * Stays null until the first read of bloggerApi builds the client and service.
     */
    private var api: BloggerService? = null

    val bloggerApi: BloggerService
        @Synchronized
        get() {
            if (api == null) {
                val httpClient = OkHttpClient.Builder()
                    .addInterceptor(RefererInterceptor("https://www.blogger.com"))
                    .addInterceptor(OriginInterceptor("https://www.blogger.com"))
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })
                    .build()

                api = Retrofit.Builder()
                    .baseUrl("https://www.blogger.com")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build()
                    .create(BloggerService::class.java)
            }
            return api!!
        }
    
    /**
     * Fetch direct video links from Blogger embedded player
     * 
     * @param url Blogger embed URL
     * @param label Display label of the links
     * @param dubbed Whether this is a dubbed version
     * @param callback Result callback with list of LinkPlay objects
     */
    fun fetchLinks(
        url: String,
        label: String,
        dubbed: Boolean,
        callback: LinkCallback
    ) {
        // The callback only ever receives a list; errors that reach the subscriber are logged
        // instead of being passed on.
        Observable.create<List<LinkPlay>> { emitter ->
            emitStreams(
                url,
                label,
                dubbed,
                emitter
            )
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links -> deliverLinks(callback, links) },
                { error -> logError(error) }
            )
    }
    
    /**
     * Emit the streams found on the Blogger page
     */
    private fun emitStreams(
        url: String,
        label: String,
        dubbed: Boolean,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val response = bloggerApi.fetchPage(url).execute()
            val body = response.body()!!.string()
            // Extract JSON
            val jsonMatch = RegexUtils.find(body, "\\{.+\\}")
            // The brace-delimited match must be valid JSON, or JSONObject throws and no list is
            // emitted.
            val playerConfig = JSONObject(jsonMatch)

            // Extract stream array
            val streamsArray = playerConfig.getJSONArray("streams")
            val links = ArrayList<LinkPlay>()

            // Example: a stream with format_id 22 becomes a 720 entry; every id other than 18, 22
            // and 59 is labeled 1080.
            for (i in 0 until streamsArray.length()) {
                val videoUrl = streamsArray.getJSONObject(i).getString("play_url")
                val formatId = streamsArray.getJSONObject(i).getInt("format_id")

                // Map format_id to resolution
                val resolution = when (formatId) {
                    18 -> 360
                    22 -> 720
                    59 -> 480
                    else -> 1080
                }

                // These entries carry no referer, unlike the links built by the site sources.
                links.add(LinkPlay(
                    videoUrl,
                    label,
                    resolution,
                    isDubbed = dubbed
                ))
            }
            // The list goes out only after every stream is read, so one bad entry drops the whole
            // batch.
            emitter.onNext(links)
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        // onComplete sits outside the try, so the stream completes whether or not a list was
        // emitted.
        emitter.onComplete()
    }

    /**
     * Blogger API service
     */
    interface BloggerService {
        @GET
        fun fetchPage(@Url url: String): Call<ResponseBody>
    }

    /**
     * Deliver links to callback
     */
    private fun deliverLinks(callback: LinkCallback, links: List<LinkPlay>) {
        callback.onLinksLoaded(links)
    }
    
    /**
     * Log errors
     */
    private fun logError(error: Throwable) {
        AppLogger.logError(Exception(error))
    }
}
