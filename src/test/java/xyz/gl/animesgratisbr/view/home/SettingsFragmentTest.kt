/*
 * Robolectric tests of SettingsFragment shown inside MainActivity. Each test opens the fragment
 * from the options menu, clicks preferences and answers MaterialDialog lists and buttons. It then
 * checks what PreferenceStore holds, the summaries shown, the intents, broadcasts and services
 * started, and whether the activity was recreated. Every click or answer is followed by draining
 * the main looper, because dialogs, fragment transactions and results are posted to it. Permission
 * results are handed straight to the activity. closeActivity tears down dialogs and the activity
 * so nothing carries into the next test.
 */
package xyz.gl.animesgratisbr.view.home

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.DownloadPathHelper
import unnamed.NowAnimesFragment
import unnamed.PreferenceStore
import unnamed.StoragePermissionHelper
import unnamed.TestServer
import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.api.AnimeSource
import xyz.gl.animesgratisbr.downloadmanager.wrapper.DownloadProvider
import xyz.gl.animesgratisbr.receiver.OnClickNotificationDownloadingReceiver
import xyz.gl.animesgratisbr.service.SyncGoogleDriveService
import xyz.gl.animesgratisbr.view.GoogleLoginActivity

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Kept from setup. Once a setting recreates the activity, controller.get() returns a different
     * object, and that is how the tests detect recreation.
     */
    private lateinit var activity: MainActivity
    private lateinit var fragment: SettingsFragment

    @Before
    fun openSettings() {
        TestServer.reset()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // clickMenuItem is true only if the menu handled the item. The fragment lands in
        // R.id.content only after the looper runs the posted transaction, and the cast below fails
        // at once if another fragment is there.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings))
        idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.content) as SettingsFragment
    }

    // Activities and dialogs left alive would be recreated or laid out in later tests.
    @After
    fun closeActivity() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
        // Walking through pause, stop and destroy in order runs the activity's teardown callbacks
        // as the system would.
        controller.pause().stop().destroy()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The !! turns a key missing from the preference screen into an immediate failure at the
     * lookup.
     */
    private fun pref(key: String) = fragment.findPreference<Preference>(key)!!
    /**
     * performClick runs the preference's handler. Idling then lets any dialog, activity start or
     * transaction it posted happen before the caller checks.
     */
    private fun click(key: String) = pref(key).performClick().also { idle() }
    /**
     * Always the newest dialog, so after a click that opens a second dialog it refers to that one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * Selects the zero-based row index in the newest single-choice dialog and confirms with the
     * positive button, as a user choosing and pressing OK would.
     */
    private fun pick(index: Int) {
        dialog().checkItem(index)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }
    /**
     * Pops the activity's started-activity queue, one intent per call, and gives null once the
     * queue is empty, which the ADM test relies on.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun downloadManagerOpensTheChosenProvidersDownloads() {
        // With the default provider, the click both broadcasts to
        // OnClickNotificationDownloadingReceiver and opens the system downloads screen.
        click("download_manager")
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals(OnClickNotificationDownloadingReceiver::class.java.name, broadcast.component!!.className)
        assertEquals(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)

        PreferenceStore.setDownloader(DownloadProvider.ADM)
        val adm = ComponentName("com.dv.adm", "com.dv.adm.Main")
        // Registering an activity of that package with a MAIN/LAUNCHER filter lets the package
        // manager resolve a launcher for it. The next click is then expected to start exactly that
        // component.
        shadowOf(app.packageManager).addActivityIfNotPresent(adm)
        shadowOf(app.packageManager).addIntentFilterForActivity(adm,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click("download_manager")
        assertEquals(adm, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun syncDriveLogsInForResultAndPullsOrTurnsOff() {
        val switch = pref("sync_drive") as SwitchPreference
        // Turning the switch on starts GoogleLoginActivity for a result, and a cancelled result
        // must leave the switch off.
        click("sync_drive")
        var login = started()
        assertEquals(GoogleLoginActivity::class.java.name, login.component!!.className)
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null)
        assertFalse(switch.isChecked)

        click("sync_drive")
        login = started()
        // The email is stored before the OK result arrives, as GoogleLoginActivity does. The
        // switch summary must then show that stored email.
        PreferenceStore.setEmailSyncGoogleDrive("me@mail.example")
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
        assertTrue(switch.isChecked)
        assertEquals("me@mail.example", switch.summary)
        // A successful login also starts a pull from Drive.
        val pull = shadowOf(app).nextStartedService
        assertEquals(SyncGoogleDriveService::class.java.name, pull.component!!.className)
        assertEquals("com.example.animetv.action.SYNC_FROM_GOOGLE_DRIVE", pull.action)
    }

    @Test
    fun googleLoginKeepsTheEmailOrCancels() {
        // setup() makes GoogleLoginActivity start the sign-in screen at once, and its intent is
        // taken from the queue to answer it.
        val loginController = Robolectric.buildActivity(GoogleLoginActivity::class.java).setup()
        val login = loginController.get()
        val signIn = shadowOf(login).nextStartedActivity
        // The email travels in the extra "googleSignInAccount", the key that
        // GoogleSignIn.getSignedInAccountFromIntent reads.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", "me@mail.example"))
        idle()
        assertEquals("me@mail.example", PreferenceStore.getEmailSyncGoogleDrive())
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)

        val failedController = Robolectric.buildActivity(GoogleLoginActivity::class.java).setup()
        val failed = failedController.get()
        // Null result data carries no email extra. getSignedInAccountFromIntent therefore returns
        // a failed task, and the login finishes with RESULT_CANCELED.
        shadowOf(failed).receiveResult(shadowOf(failed).nextStartedActivity, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).resultCode)
        assertTrue(failed.isFinishing)
        // closeActivity knows nothing of these controllers, so they are torn down here.
        loginController.pause().stop().destroy()
        failedController.pause().stop().destroy()
    }

    @Test
    fun uiModeIsStoredShownAndApplied() {
        click("ui_mode")
        // Index 1 is the night-mode-on entry. The choice is stored, shown as the summary and
        // applied process-wide through AppCompatDelegate, and it recreates the activity.
        pick(1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, PreferenceStore.getUiMode())
        assertEquals(app.getString(R.string.night_mode_on), pref("ui_mode").summary)
        assertNotSame(activity, controller.get())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun animeSourceIsStoredAndRecreatesOnlyWhenChanged() {
        click("anime_source_picker")
        // Index 0 picks MYANIMELIST, the source already in use, so the activity must stay the same
        // object.
        pick(0)
        assertSame(activity, controller.get())
        assertEquals(AnimeSource.MYANIMELIST, PreferenceStore.getAnimeSource())

        click("anime_source_picker")
        pick(1)
        assertEquals(AnimeSource.NOWANIMES, PreferenceStore.getAnimeSource())
        // The summary is "Nguồn " followed by the ordinal plus one; for example, ordinal 1 gives
        // "Nguồn 2".
        assertEquals("Nguồn ${AnimeSource.NOWANIMES.ordinal + 1}", pref("anime_source_picker").summary)
        assertNotSame(activity, controller.get())
        // The recreated activity shows the new source's screen
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.content) is NowAnimesFragment)
    }

    @Test
    fun aboutPreferencesShowVersionAndStartRateShareAndMail() {
        assertEquals("1.06", pref("application_version").summary)
        click("rate_application")
        // Rate opens the Play Store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", started().dataString)
        click("share_application")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(app.packageName))
        click("feedback_application")
        val mail = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        // Feedback goes through ACTION_SENDTO to one fixed address, with a body that must mention
        // the Android SDK.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Android SDK"))
    }

    @Test
    fun downloadProviderIsStoredAndAdmOpensItsStorePage() {
        // By default the provider summary reads DEFAULT and the Wi-Fi option is enabled.
        assertEquals("DEFAULT", pref("change_download_provider").summary)
        assertTrue(pref("only_download_over_wifi").isEnabled)
        click("change_download_provider")
        // Index 1 picks ADM. It is stored and summarised, the Wi-Fi and charging options are
        // disabled, and because ADM isn't installed its store page opens.
        pick(1)
        assertEquals(DownloadProvider.ADM, PreferenceStore.getDownloader())
        assertEquals("ADM", pref("change_download_provider").summary)
        assertFalse(pref("only_download_over_wifi").isEnabled)
        assertFalse(pref("require_charging_when_download").isEnabled)
        assertEquals("https://play.google.com/store/apps/details?id=com.dv.adm", started().dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.dv.adm" })
        click("change_download_provider")
        pick(1)
        // With the package installed, choosing ADM again starts no activity, so started() gives
        // null.
        assertEquals(null, started())
    }

    /**
     * The newest request Robolectric recorded; the !! fails if no request was made.
     */
    private fun requested() = shadowOf(activity).lastRequestedPermission!!
    private fun answer(grant: Int) {
        val request = requested()
        // The system clears this when it answers; the answer here is handed straight to the activity.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // Left set, this flag makes the activity refuse its next requestPermissions call, and the
        // rationale test needs that second request to go through.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        idle()
    }
    /**
     * The folder chooser is told apart from other dialogs by its positive button, which reads
     * R.string.select.
     */
    private fun folderChooserShown() =
        assertEquals(app.getString(R.string.select), dialog().getActionButton(WhichButton.POSITIVE).text.toString())

    @Test
    fun storagePermissionGrantedOpensTheFolderChooser() {
        // The permission is granted before asking, so the request goes straight to the folder
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The folder is made inside the current download path so that the chooser lists it.
        val sub = File(DownloadPathHelper.getDownloadPath(app), "sub").apply { mkdirs() }
        StoragePermissionHelper.requestStoragePermission(fragment)
        idle()
        folderChooserShown()
        // Into the folder "sub", then select: the folder is kept
        val list = dialog().findViewById<RecyclerView>(com.afollestad.materialdialogs.files.R.id.list)!!
        // The chooser lists the folder off the main thread
        fun item() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(com.afollestad.materialdialogs.files.R.id.name)!!.text == "sub" }
        // Polls for up to 5000 ms in 20 ms steps. Idling delivers the listing posted back to the
        // main thread, and measure plus layout at 400 by 800 make the RecyclerView create the row
        // views that childCount counts.
        val end = System.currentTimeMillis() + 5000
        while (item() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); idle(); list.measure(0, 0); list.layout(0, 0, 400, 800)
        }
        // Fails here if "sub" never appeared within the five seconds.
        item()!!.performClick()
        idle()
        // Pressing Select after entering the folder keeps that folder as both the download path
        // and the summary.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(sub.path, DownloadPathHelper.getDownloadPath(app))
        assertEquals(sub.path, pref("folder_download").summary)
    }

    @Test
    fun storagePermissionDeniedForGoodSendsToAppSettings() {
        // With no rationale to show (the default), a denial leads to a dialog whose positive
        // button opens this app's details screen in system settings.
        StoragePermissionHelper.requestStoragePermission(fragment)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested().requestedPermissions.single())
        answer(PackageManager.PERMISSION_DENIED)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val settings = started()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun storagePermissionWithRationaleAsksAgainThenOpensTheChooser() {
        // With a rationale to show, a denial leads to a dialog whose positive button asks again.
        // The second ask shows up as a new request object.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        StoragePermissionHelper.requestStoragePermission(fragment)
        val first = requested()
        answer(PackageManager.PERMISSION_DENIED)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertNotSame(first, requested())
        // Granting in the shadow as well makes later permission checks agree with the answer
        // handed to the activity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answer(PackageManager.PERMISSION_GRANTED)
        folderChooserShown()
    }
}
