/*
 * Robolectric tests of SyncGoogleDriveService. They check that it moves four tables between the
 * local AnimeDb and the Drive app folder, that its start helpers depend on two preferences, and
 * that MainActivity starts a pull when it starts and a push when it stops. Every service run goes
 * through run(), which starts the service with an action intent and then drains the main looper,
 * so all posted work is done before the asserts. fillDb writes rows into the tables and texts()
 * reads them back in the same order, so the two lists compare element by element. Within one test,
 * state carries over through the database, SharedPreferences and the app-folder files under
 * filesDir.
 */
package xyz.gl.animesgratisbr.service

import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AnimeDb
import unnamed.PreferenceStore
import unnamed.SyncIdStore
import unnamed.TestServer
import xyz.gl.animesgratisbr.view.home.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One JSON array per table, in the order favourite, history, subscribe, episode played. fillDb
     * restores them by index and texts() reads them back in that same order.
     */
    private val rows = listOf(
        """[{"link":"/a1","title":"A1","image_url":"/a1.jpg","source":"MYANIMELIST"}]""",
        """[{"link":"/h1","title":"H1","image_url":"/h1.jpg","source":"NOWANIMES","episode_link":"/h1/2","time":"5"}]""",
        """[{"link":"/s1","title":"S1","image_url":"/s1.jpg","source":"MYANIMELIST"}]""",
        """[{"link":"/e1/3","anime_link":"/e1"}]"""
    )

    @Before
    fun setUp() {
        // Clears AnimeDb's cached singleton by reflection. The next getInstance then opens a fresh
        // database instead of one kept from an earlier test or one bound to a file that was just
        // deleted.
        AnimeDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun fillDb() = AnimeDb.getInstance(app).apply {
        restoreFavourite(rows[0]); restoreHistory(rows[1]); restoreSubscribe(rows[2]); restoreEpisodePlayed(rows[3])
    }

    /**
     * Reads four values from SyncIdStore in the same order as rows. The asserts compare them with
     * the tables' JSON, and an empty table reads "[]".
     */
    private fun texts() = SyncIdStore.get(app).run { listOf(favouriteId, historyId, subscribeId, episodePlayedId) }

    private fun run(action: String): SyncGoogleDriveService {
        val intent = Intent(app, SyncGoogleDriveService::class.java).setAction("com.example.animetv.action.$action")
        // startCommand(0, 1) passes no flags and start id 1. The Drive client's tasks are already
        // complete when returned, and idling the main looper runs whatever the service posted, so
        // the caller can check isStoppedBySelf right away.
        val service = Robolectric.buildService(SyncGoogleDriveService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    @Test
    fun pullAfterPushRestoresTheFourTables() {
        // Without a signed-in account a push changes nothing, as the second test shows.
        GoogleSignIn.setSignedInAccount(app, "user@example.com")
        run("SYNC_TO_GOOGLE_DRIVE")
        // Rows added after a push stay local through the next push's pull, and that push carries them
        fillDb()
        val service = run("SYNC_TO_GOOGLE_DRIVE")
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Re-serialising each row through org.json gives the exact text the service is expected to
        // store, whatever the spacing of the literal.
        val expected = rows.map { org.json.JSONArray(it).toString() }
        assertEquals(expected, texts())
        val syncId = PreferenceStore.preferences.getString("last_sync_id", "")!!
        assertTrue(syncId.isNotEmpty())
        val client = Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app)!!)
        // appFolder and listChildren return completed tasks, so result can be read without
        // waiting.
        val listing = client.listChildren(client.appFolder.result).result
        // Sorted because the folder listing comes back in file-system order.
        assertEquals(listOf("episode_played", "favourite", "history", "subscribe"), listing.map { it.title }.sorted())
        // single() also requires each file to carry exactly one custom property, and that property
        // must equal the stored sync id.
        assertTrue(listing.all { it.customProperties.values.single() == syncId })
        val favourite = client.openFile(listing.single { it.title == "favourite" }.driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
        assertEquals(expected[0], favourite.result.inputStream.bufferedReader().readText())

        // Files with another sync id (here: none stored yet) are restored by a pull
        app.deleteDatabase("anime.db")
        // Drops the AnimeDb instance still bound to the deleted file, so the next access opens an
        // empty database.
        setUp()
        PreferenceStore.preferences.edit().remove("last_sync_id").commit()
        assertEquals(List(4) { "[]" }, texts())
        run("SYNC_FROM_GOOGLE_DRIVE")
        assertEquals(expected, texts())
    }

    @Test
    fun failedSignInOrPullStopsWithoutTouchingData() {
        // No account is signed in yet in this test. The push must therefore stop itself without
        // changing the tables, storing a sync id or creating the Drive folder.
        fillDb()
        val before = texts()
        val service = run("SYNC_TO_GOOGLE_DRIVE")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(before, texts())
        assertEquals("", PreferenceStore.preferences.getString("last_sync_id", ""))
        assertFalse(File(app.filesDir, "drive-stand-in").exists())

        // Signed in, but the app folder can't be listed: the pull fails and the service stops
        GoogleSignIn.setSignedInAccount(app, "user@example.com")
        // A plain file where the Drive client expects the account's folder makes appFolder fail.
        // The path is not a directory, and mkdirs cannot create one over an existing file.
        File(app.filesDir, "drive-stand-in").mkdirs()
        File(app.filesDir, "drive-stand-in/user@example.com").writeText("")
        assertTrue(shadowOf(run("SYNC_FROM_GOOGLE_DRIVE")).isStoppedBySelf)
        assertEquals(before, texts())
    }

    @Test
    fun startFunctionsNeedTheEmailAndTheSetting() {
        val settings = PreferenceStore.preferences
        settings.edit().putBoolean("sync_drive", true).commit()
        SyncGoogleDriveService.startSyncToDrive(app)
        settings.edit().putBoolean("sync_drive", false).putString("email_sync_google_drive", "user@example.com").commit()
        SyncGoogleDriveService.startSyncFromDrive(app)
        // Neither call may start the service. The first had the setting but no email, and the
        // second had the email but not the setting.
        assertNull(shadowOf(app).nextStartedService)

        settings.edit().putBoolean("sync_drive", true).commit()
        SyncGoogleDriveService.startSyncToDrive(app)
        // nextStartedService takes the intent off Robolectric's queue, so this sees only the start
        // made with both values present.
        val started = shadowOf(app).nextStartedService
        assertEquals(SyncGoogleDriveService::class.java.name, started.component!!.className)
        assertEquals("com.example.animetv.action.SYNC_TO_GOOGLE_DRIVE", started.action)
    }

    @Test
    fun mainActivityPullsOnStartAndPushesOnStop() {
        TestServer.reset()
        PreferenceStore.preferences.edit().putBoolean("sync_drive", true).putString("email_sync_google_drive", "user@example.com").commit()
        // setup() runs create, start and resume, during which the pull is started. pause().stop()
        // then triggers the push.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("com.example.animetv.action.SYNC_FROM_GOOGLE_DRIVE", shadowOf(app).nextStartedService.action)
        activity.pause().stop()
        assertEquals("com.example.animetv.action.SYNC_TO_GOOGLE_DRIVE", shadowOf(app).nextStartedService.action)
        activity.destroy()
    }
}
