/*
 * Builds the settings screen from the preferences XML and wires each entry to its action: night
 * mode, anime source, download provider and folder, Google Drive sync, rating, sharing and
 * feedback mail. Most values are read from and written to PreferenceStore, and summaries are
 * refreshed from it after each change. Changes that affect the whole UI, such as mode or source,
 * recreate the host activity. Google login runs as an activity for result with request code 100,
 * and its outcome either shows the account or unchecks the sync switch. The shared-preference
 * listener is registered only between onResume and onPause.
 */
package xyz.gl.animesgratisbr.view.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.files.folderChooser
import com.safedk.android.utils.Logger

import java.io.File

import com.afollestad.materialdialogs.list.listItemsSingleChoice
import unnamed.DisplayUtils
import unnamed.DownloadPathHelper
import unnamed.MailBuilder
import unnamed.AnimeSources
import permissions.dispatcher.PermissionRequest
import unnamed.PreferenceStore
import unnamed.StoragePermissionHelper

import xyz.gl.animesgratisbr.R
import xyz.gl.animesgratisbr.downloadmanager.DownloadManager
import xyz.gl.animesgratisbr.downloadmanager.wrapper.ADM
import xyz.gl.animesgratisbr.downloadmanager.wrapper.DownloadProvider
import xyz.gl.animesgratisbr.receiver.OnClickNotificationDownloadingReceiver
import xyz.gl.animesgratisbr.service.SyncGoogleDriveService
import xyz.gl.animesgratisbr.view.GoogleLoginActivity

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The resource must be loaded first, because every init call below looks up its preference
        // by key on preferenceScreen, and the lookups that use !! throw if a key is missing.
        addPreferencesFromResource(R.xml.preferences)

        // initSyncDrivePreference assigns the lateinit preferenceLoginGoogle here, and
        // onActivityResult depends on that having happened.
        initDownloadManagerPreference()
        initAnimeSourcePreference()
        initSyncDrivePreference()
        initUiModePreference()
        setVersionSummary()
        initRatePreference()
        initSharePreference()
        initFeedbackPreference()
        initDownloadPreferences()
    }

    /**
     * Set in initSyncDrivePreference. onActivityResult uses it to show the synced email, or to
     * uncheck the switch when login fails.
     */
    private lateinit var preferenceLoginGoogle: SwitchPreference

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds a faint shadow strip above the list. The root view must be a LinearLayout or the
        // cast below throws, and index 0 places the strip before the preferences.
        val dropShadow = ContextCompat.getDrawable(requireContext(), R.drawable.toolbar_dropshadow)
        val viewDrop = View(context)
        viewDrop.background = dropShadow
        // Converts 5 dp to pixels and truncates to Int, so at density 2.0 it becomes 10 px. The !!
        // throws if the fragment has no context.
        val height = context?.let { DisplayUtils.dpToPx(it, 5.0f) }!!.toInt()
        viewDrop.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            height
        )
        viewDrop.alpha = 0.2f
        (view as LinearLayout).addView(viewDrop, 0)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so that changes are only delivered while the screen is in the
        // foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 is the request code passed by startGoogleLogin, and any other code is ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Login succeeded, so show the stored account email and start the Drive sync
                // service.
                preferenceLoginGoogle.summary = PreferenceStore.getEmailSyncGoogleDrive()
                syncFromGoogleDrive()
            } else {
                // Login was cancelled or failed, so the switch the user turned on is turned back
                // off.
                preferenceLoginGoogle.isChecked = false
            }
        }
    }

    private fun startGoogleLogin() {
        // The result returns to onActivityResult with request code 100.
        startFragmentActivityForResult(this, Intent(context, GoogleLoginActivity::class.java), 100)
    }

    private fun syncFromGoogleDrive() {
        val intent = Intent(context, SyncGoogleDriveService::class.java)
        intent.action = SyncGoogleDriveService.ACTION_SYNC_FROM_GOOGLE_DRIVE
        requireContext().startService(intent)
    }

    private fun setUiModeSummary(preference: Preference) {
        val uiMode = PreferenceStore.getUiMode()
        // MODE_NIGHT_NO, and any other stored value, both show the "off" text.
        val text = when(uiMode) {
            AppCompatDelegate.MODE_NIGHT_AUTO -> getString(R.string.auto_night_mode)
            AppCompatDelegate.MODE_NIGHT_YES -> getString(R.string.night_mode_on)
            else -> getString(R.string.night_mode_off)
        }
        preference.summary = text
    }

    private fun initUiModePreference() {
        // The !! requires the XML to define ui_mode. Returning true marks the click as handled.
        val preference = preferenceScreen.findPreference<Preference>("ui_mode")!!
        setUiModeSummary(preference)
        preference.setOnPreferenceClickListener {
            showUiModeDialog(preference)
            true
        }
    }

    internal fun setSourceSummary(preference: Preference) {
        val sourceIndex = AnimeSources.getCurrentSourceIndex()
        // The index is zero-based and the label is one-based, so index 0 shows as 1.
        preference.summary = "Nguồn ${sourceIndex+1}"
    }

    private fun initAnimeSourcePreference() {
        val preference = preferenceScreen.findPreference<Preference>("anime_source_picker")!!
        setSourceSummary(preference)
        preference.setOnPreferenceClickListener {
            // Captured before the dialog opens so that SourceConfirmListener can compare it with
            // the value stored once the dialog closes.
            val currentSource = PreferenceStore.getAnimeSource()
            val sources = AnimeSources.getSupportedSources().toTypedArray()
            // The list stores the pick after the positive listeners ran, so the check waits for dismiss.
            MaterialDialog(requireContext()).show {
                title(R.string.title_anime_source)
                // Preselects the current source, although indexOf gives -1 if that source is not
                // in the list. SourceSelectListener writes the picked source to PreferenceStore.
                listItemsSingleChoice(null, sources.map { it.name }, null, sources.indexOf(currentSource), selection = SourceSelectListener(currentSource, sources))
                positiveButton(R.string.ok)
                negativeButton(R.string.cancel)
                // Runs on every dismissal, including cancel, and acts only if the stored source
                // differs from currentSource.
                onDismiss(SourceConfirmListener(currentSource, this@SettingsFragment, preference))
            }
            true
        }
    }

    private fun setVersionSummary() {
        val preference = preferenceScreen.findPreference<Preference>("application_version")
        // The ?. skips a missing entry, and the summary is a fixed string.
        preference?.summary = "1.06"
    }

    private fun initDownloadManagerPreference() {
        val preference = preferenceScreen.findPreference<Preference>("download_manager")!!
        preference.setOnPreferenceClickListener {
            // Sends an explicit broadcast to OnClickNotificationDownloadingReceiver, and that
            // receiver decides what happens next.
            requireActivity().sendBroadcast(Intent(context, OnClickNotificationDownloadingReceiver::class.java))
            true
        }
    }

    private fun initRatePreference() {
        preferenceScreen.findPreference<Preference>("rate_application")?.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // Builds the store page URL from the running package name, so it follows the app id.
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${requireActivity().packageName}")
            startActivityFromActivity(requireActivity(), intent)
            true
        }
    }

    private fun initSharePreference() {
        preferenceScreen.findPreference<Preference>("share_application")?.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=${requireActivity().packageName}"
            )
            startActivityFromActivity(
                requireActivity(),
                Intent.createChooser(intent, getString(R.string.share_with))
            )
            true
        }
    }

    private fun getDeviceInfo(): String {
        // The leading blank lines leave room for the user's message above the device details.
        return "\n\n\nAndroid SDK: ${Build.VERSION.SDK_INT}\nDevice: ${Build.DEVICE}\nModel: ${Build.MODEL}\nManufacturer: ${Build.MANUFACTURER}"
    }


    private fun initFeedbackPreference() {
        preferenceScreen.findPreference<Preference>("feedback_application")
            ?.setOnPreferenceClickListener {
                // The mail body is prefilled with getDeviceInfo, and the subject includes the app
                // name.
                MailBuilder.with(requireActivity())
                    .to("feedback@mail.example")
                    .subject("Feedback - ${getString(R.string.app_name)}")
                    .body(getDeviceInfo())
                    .send()
                true
            }
    }

    private fun initDownloadPreferences() {
        // Read once per call, and the summary and both enabled flags below use this value. The
        // method is therefore called again after each change to refresh them.
        val downloaderPrefer = PreferenceStore.getDownloader()
        preferenceScreen.findPreference<Preference>("change_download_provider")?.apply {
            summary = downloaderPrefer.toString()
            setOnPreferenceClickListener {
                // After the provider check, the callback re-runs this method to update the
                // summary. If ADM was chosen but is not installed, it starts the install.
                DownloadManager.checkDownloadManager(requireContext()) {
                    initDownloadPreferences()
                    if (PreferenceStore.getDownloader() == DownloadProvider.ADM) {
                        val adm = ADM(requireContext())
                        if (!adm.isInstalled()) adm.install()
                    }
                }
                true
            }
        }

        preferenceScreen.findPreference<Preference>("only_download_over_wifi")?.apply {
            // The Wi-Fi and charging options are enabled only for DownloadProvider.DEFAULT, so
            // they are disabled for every other provider.
            isEnabled = downloaderPrefer == DownloadProvider.DEFAULT
        }

        preferenceScreen.findPreference<Preference>("require_charging_when_download")?.apply {
            // Hidden below API 24 (N).
            isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            isEnabled = downloaderPrefer == DownloadProvider.DEFAULT
        }

        preferenceScreen.findPreference<Preference>("folder_download")?.apply {
            summary = DownloadPathHelper.getDownloadPath(requireContext())
            isEnabled = false
            setOnPreferenceClickListener {
                // The permission outcome comes back through onRequestPermissionsResult below.
                StoragePermissionHelper.requestStoragePermission(this@SettingsFragment)
                true
            }
        }
    }

    /**
     * Opens a folder picker at the current download path. mkdirs runs first so that the starting
     * directory exists even on first use.
     */
    fun showDialogChoosePathDownload() {
        val folder = File(DownloadPathHelper.getDownloadPath(requireContext()))
        folder.mkdirs()
        MaterialDialog(requireContext()).show {
            folderChooser(
                context,
                initialDirectory = folder,
                emptyTextRes = R.string.label_empty_folder,
                allowFolderCreation = true,
                folderCreationLabel = R.string.label_create_folder
            ) { dialog, file ->
                DownloadPathHelper.setDownloadPath(context, file.path)
                dialog.dismiss()
                // Refreshes the folder_download summary so it shows the newly stored path.
                initDownloadPreferences()
            }
            positiveButton(R.string.select)
            negativeButton(R.string.cancel)
        }
    }

    /**
     * Shows the explanation dialog, and its allow button repeats the permission request.
     */
    fun onDeniedWrite() {
        showDialogAskPermission {
            StoragePermissionHelper.requestStoragePermission(this@SettingsFragment)
        }
    }

    /**
     * Once requests are blocked, the allow button instead opens this app's system details page,
     * where access can be granted by hand.
     */
    fun onNeverAskAgainWrite() {
        showDialogAskPermission {
            // If no activity handles the settings intent, the exception is swallowed and the tap
            // does nothing.
            try {
                val intent = Intent()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                startFragmentActivity(this@SettingsFragment, intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    fun onShowRationaleWrite(request: PermissionRequest) {
        // Continues straight to the system permission prompt without any extra explanation.
        request.proceed()
    }

    /**
     * click receives the dialog from the positive button, while the negative button only
     * dismisses.
     */
    private fun showDialogAskPermission(click: (MaterialDialog) -> Unit) {
        MaterialDialog(requireContext()).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            positiveButton(R.string.positive_allow_permission) { click(it) }
            negativeButton(R.string.cancel) { it.dismiss() }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the request code and the grant results to the helper for handling.
        StoragePermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    private fun initSyncDrivePreference() {
        // The cast throws if sync_drive is not a SwitchPreference in the XML.
        preferenceLoginGoogle = preferenceScreen.findPreference<Preference>("sync_drive")!! as SwitchPreference
        preferenceLoginGoogle.summary = PreferenceStore.getEmailSyncGoogleDrive()
        preferenceLoginGoogle.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue as Boolean) {
                startGoogleLogin()
            }
            true
        }
    }

    private fun showUiModeDialog(preference: Preference) {
        val items = arrayListOf<String>()
        items.add(requireContext().getString(R.string.night_mode_off))
        items.add(requireContext().getString(R.string.night_mode_on))
        items.add(requireContext().getString(R.string.auto_night_mode))
        val currentMode = PreferenceStore.getUiMode()
        // List order: off, on, auto
        val currentModeIndex = when (currentMode) {
            AppCompatDelegate.MODE_NIGHT_YES -> 1
            AppCompatDelegate.MODE_NIGHT_NO -> 0
            else -> 2
        }
        MaterialDialog(requireContext())
            .title(R.string.ui_mode)
            .show {
                // waitForPositiveButton is true, so the callback runs when OK is pressed, not on
                // every tap.
                listItemsSingleChoice(
                    null,
                    items,
                    null,
                    currentModeIndex,
                    true
                ) { _, index, _ ->
                    val mode = when (index) {
                        0 -> AppCompatDelegate.MODE_NIGHT_NO
                        1 -> AppCompatDelegate.MODE_NIGHT_YES
                        else -> AppCompatDelegate.MODE_NIGHT_AUTO
                    }
                    PreferenceStore.setUiMode(mode)
                    setUiModeSummary(preference)
                    // Recreates the activity so that the new night mode applies to the current
                    // screen.
                    requireActivity().recreate()
                }
                positiveButton(R.string.ok) { it.dismiss() }
                negativeButton(R.string.cancel) { it.dismiss() }
            }
    }

    /**
     * Each wrapper logs through Logger.d and returns early on a null intent before starting the
     * activity.
     */
    companion object {
        // Logs the call and skips it when there is no intent
        private fun startActivityFromActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }

        private fun startFragmentActivity(fragment: Fragment, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            fragment.startActivity(intent)
        }

        private fun startFragmentActivityForResult(fragment: Fragment, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            // The result is delivered to the fragment's onActivityResult.
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
