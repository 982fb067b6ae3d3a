/*
 * Serves canned pages from one MockWebServer, started when the object is first used, and records
 * every request so tests can check paths, headers and bodies. Tests call reset first, then
 * register pages and read the requests in arrival order.
 */
package unnamed

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import xyz.gl.animesgratisbr.api.AnimeSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One local server for the whole test run: the site clients keep the base url they were built
 * with, so every source is pointed at this server through StringsHelper's override.
 */
object TestServer {
    private val pages = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // An exact path wins; otherwise the query is dropped, so "/?s=one+piece" falls
                // back to the page at "/". Any other path gets 404.
                val body = pages[request.path] ?: pages[request.path.substringBefore('?')]
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        start()
    }

    /**
     * The trailing slash is removed so that url + "/a/b" has a single slash.
     */
    val url: String get() = server.url("/").toString().removeSuffix("/")

    /** Clears the pages and points every source at this server; call it in each test's setup. */
    fun reset() {
        pages.clear()
        requests.clear()
        val editor = PreferenceStore.preferences.edit()
        AnimeSource.values().forEach { editor.putString(it.name.lowercase(), url) }
        editor.commit()
    }

    /** Serves [body] at [path] ("/a/b", with or without its query); returns the page's full url. */
    fun page(path: String, body: String): String {
        pages[path] = body
        return url + path
    }
}
