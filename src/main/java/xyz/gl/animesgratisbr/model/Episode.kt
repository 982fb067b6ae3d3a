/*
 * Holds one episode; url returns link itself, so the two never differ.
 */
package xyz.gl.animesgratisbr.model

import java.io.Serializable

/** One episode of an anime: [link] is its page, [name] its number as the source writes it. */
class Episode(
    var link: String,
    var name: String,
    var type: String = "",
    var season: Int = 0,
    var isDubbed: Boolean = false
) : Serializable {
    val url: String get() = link

    override fun toString(): String = "Episode($link, $name)"
}
