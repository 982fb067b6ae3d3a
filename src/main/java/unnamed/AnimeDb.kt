/*
 * Keeps the favourite, subscribe, history and episode-played lists in one SQLite file, "anime.db",
 * with every column stored as TEXT. Callers take the single helper from getInstance. export turns
 * a table into JSON text, and the matching restoreX call reads that text back into the same table.
 * TABLES is the one list of each table's columns, and both table creation and restore depend on
 * it.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's saved lists, a table each. Sync moves a table as text: a JSON array of its rows, each
 * an object of column name to value. A restore replaces the table's rows with the text's.
 */
class AnimeDb private constructor(context: Context) : SQLiteOpenHelper(context, "anime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Each list of names becomes a column list, so EPISODE_PLAYED gives "CREATE TABLE
        // episode_played (link TEXT, anime_link TEXT)". No key or unique constraint is declared,
        // so rows can repeat.
        for ((table, columns) in TABLES) db.execSQL("CREATE TABLE $table (${columns.joinToString(" TEXT, ")} TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun restoreFavourite(content: String) = restore(FAVOURITE, content)
    fun restoreSubscribe(content: String) = restore(SUBSCRIBE, content)
    fun restoreHistory(content: String) = restore(HISTORY, content)
    fun restoreEpisodePlayed(content: String) = restore(EPISODE_PLAYED, content)

    /** The table's rows as the text a restore takes. */
    fun export(table: String): String {
        // The table must be one of the companion's constants, because the name goes straight into
        // the query.
        val rows = JSONArray()
        readableDatabase.query(table, null, null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val row = JSONObject()
                // An SQL NULL arrives as a null string, and org.json drops a key put with a null
                // value, so that column is absent from the row object.
                for (i in 0 until cursor.columnCount) row.put(cursor.getColumnName(i), cursor.getString(i))
                rows.put(row)
            }
        }
        return rows.toString()
    }

    private fun restore(table: String, content: String) {
        // The text is parsed before the transaction opens, so text that is not a JSON array throws
        // and leaves the table untouched.
        val rows = JSONArray(content)
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete and the inserts share one transaction. If a row fails to read, the
            // transaction ends without being marked successful, and the old rows come back.
            db.delete(table, null, null)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val values = ContentValues()
                // Only the table's known columns are copied, and extra keys are ignored. A missing
                // key, such as one dropped by export for a NULL, is stored as NULL.
                for (column in TABLES.getValue(table)) values.put(column, row.optString(column, null))
                db.insert(table, null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val FAVOURITE = "favourite"
        const val SUBSCRIBE = "subscribe"
        const val HISTORY = "history"
        const val EPISODE_PLAYED = "episode_played"
        private val TABLES = mapOf(
            FAVOURITE to listOf("link", "title", "image_url", "source"),
            SUBSCRIBE to listOf("link", "title", "image_url", "source"),
            HISTORY to listOf("link", "title", "image_url", "source", "episode_link", "time"),
            EPISODE_PLAYED to listOf("link", "anime_link")
        )

        private var instance: AnimeDb? = null

        /**
         * Synchronized so that concurrent first calls build one helper. It keeps the application
         * context, so no activity is held by the singleton.
         */
        @Synchronized
        fun getInstance(context: Context): AnimeDb =
            instance ?: AnimeDb(context.applicationContext).also { instance = it }
    }
}
