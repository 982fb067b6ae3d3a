/*
 * Exports AnimeDb's four tables to text in one pass, so that a push can write each table to its
 * own file. get reads the database anew each time it is called.
 */
package unnamed

import android.content.Context

/** The four texts a push writes to Drive, one per file: AnimeDb's tables as text. */
class SyncIdStore(val favouriteId: String, val historyId: String, val subscribeId: String, val episodePlayedId: String) {
    companion object {
        fun get(context: Context): SyncIdStore {
            val db = AnimeDb.getInstance(context)
            return SyncIdStore(db.export(AnimeDb.FAVOURITE), db.export(AnimeDb.HISTORY),
                db.export(AnimeDb.SUBSCRIBE), db.export(AnimeDb.EPISODE_PLAYED))
        }
    }
}
