/*
 * MainActivity hosts the navigation graph and toolbar, gates startup on storage permissions,
 * routes incoming files and URIs, and handles the action-bar menu. onCreate applies locale and
 * theme before super, then chooses between the lock screen and the launcher toolbar. A background
 * coroutine then checks storage and notification permissions, starts the log file and loads the
 * banner. Three flags (launcherVisible, settingsShown, toolbarHidden) record the toolbar mode;
 * each show/hide method sets exactly one of them, and menu creation, back handling, intent
 * handling and banner loading read them. Most menu actions look up the top fragment of the nav
 * host and forward the call only when it is a LauncherFragment.
 */
package cyou.joiplay.joiplay.activities

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.forEach
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.Navigation

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView

import cyou.joiplay.commons.theme.ThemeManager
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.file.JoiFile
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.fragments.LauncherFragmentDirections
import cyou.joiplay.joiplay.installer.InstallerActivity
import cyou.joiplay.joiplay.fragments.LockScreenFragment
import cyou.joiplay.joiplay.fragments.SettingsFragment
import cyou.joiplay.joiplay.fragments.SettingsFragmentDirections
import cyou.joiplay.joiplay.html.Patcher
import cyou.joiplay.joiplay.hub.HubActivity
import cyou.joiplay.joiplay.services.UpdateService
import cyou.joiplay.joiplay.utilities.AdUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.PathUtils
import cyou.joiplay.joiplay.utilities.getBoolean
import cyou.joiplay.joiplay.utilities.invalidateAvailability

import navigation.NavGraphDirections

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

import org.json.JSONArray
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {
    /**
     * Toolbar mode flags: showLauncherToolbar, hideToolbar and showSettingsToolbar each set
     * exactly one of these three to true and clear the other two.
     */
    private var launcherVisible: Boolean = true
    private var settingsShown: Boolean = false
    private var toolbarHidden: Boolean = false
    /**
     * Toggled by onPause and onResume; onCreate reads it before deciding whether to start
     * UpdateService.
     */
    private var paused: Boolean = false
    /**
     * Assigned to this as the first step of onCreate, because the theme call and every dialog
     * builder use it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var translatedActivity: MainActivity

    /**
     * Last seen orientation and width, so onConfigurationChanged reloads the banner only when one
     * of them changes; the width starts at 0, so the first real width always counts as a change.
     */
    private var lastOrientation = Configuration.ORIENTATION_PORTRAIT
    private var lastScreenWidthDp = 0
    internal lateinit var toolbar: MaterialToolbar
    internal lateinit var mainBannerAdLay: RelativeLayout

    lateinit var navController: NavController

    /**
     * Cancelling this job in onDestroy cancels everything launched through scope; the separate
     * CoroutineScope(Dispatchers.IO) launches elsewhere in this class are not tied to it.
     */
    private val job = Job()
    internal val scope = CoroutineScope(Dispatchers.Main + job)

    private val contributors = JoiPlay.gameSession
    internal val settings = JoiPlay.settings

    /**
     * Created with this activity at construction, published as JoiPlay.joiFile in onCreate and fed
     * activity results in onActivityResult.
     */
    private val joiFile = JoiFile(this)

    /**
     * Registered at field initialisation, because the Activity Result API requires registration
     * before the activity reaches STARTED. On API 33+ all three media permissions must be granted;
     * below that only READ_EXTERNAL_STORAGE counts, and a key missing from the result map counts
     * as denied through getOrDefault(false).
     */
    internal val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val storageGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.getOrDefault(
                "android.permission.READ_MEDIA_IMAGES", false
            )
            else permissions.getOrDefault(
                "android.permission.READ_EXTERNAL_STORAGE", false
            )
        // Audio and video are requested only on API 33+, so on older versions they are treated as
        // granted and only the storage result decides.
        val audioGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.getOrDefault(
                "android.permission.READ_MEDIA_AUDIO", false
            ) else true
        val videoGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.getOrDefault(
                "android.permission.READ_MEDIA_VIDEO", false
            ) else true
        val grantedAll = storageGranted && audioGranted && videoGranted

        // A denial reopens the rationale dialog, which offers only allow or quit, so the app
        // cannot continue without the grant.
        if (!grantedAll) showStoragePermissionDialog()
        else {
            // On API 30+ the runtime grant is not enough: initLog runs only once all-files access
            // is also held, and otherwise the manage-storage dialog is shown on the UI thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) initLog()
                else runOnUiThread { showManageStoragePermissionDialog() }
            } else initLog()
        }
    }

    /**
     * The grant or denial is delivered to PermissionResultListener, which is built with this
     * activity.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), PermissionResultListener(this))

    /**
     * Returns the first child of the primary navigation fragment's child manager, which is the
     * current destination inside the nav host. Returns null when there is no primary navigation
     * fragment or it has no children.
     */
    fun getTopFragment(fm: FragmentManager): Fragment? {
        val fr = fm.primaryNavigationFragment
        if (fr != null) {
            val childFragmentManager = fr.childFragmentManager
            val fragments = childFragmentManager.fragments
            if (fragments != null) {
                return fragments.firstOrNull()
            }
        }
        return null
    }

    /**
     * Locale and theme are reapplied on every configuration change. The banner reloads only on an
     * orientation or width change: rotating from 360dp portrait to 640dp landscape reloads it,
     * while a font-scale change does not.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LauncherUtils.applyLocale(this)
        ThemeManager.applyTheme(translatedActivity, JoiPlay.settings.themeConfig)
        if (newConfig.orientation != lastOrientation || newConfig.screenWidthDp != lastScreenWidthDp) {
            lastOrientation = newConfig.orientation
            lastScreenWidthDp = newConfig.screenWidthDp
            updateBannerAd()
        }
    }

    /**
     * Order matters here: translatedActivity, locale and theme are set before super.onCreate so
     * the theme is in place before any view is inflated. The theme's secondary color is then
     * resolved and cached in JoiPlay.secondaryColor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        translatedActivity = this
        LauncherUtils.applyLocale(this)
        ThemeManager.applyTheme(translatedActivity, JoiPlay.settings.themeConfig)
        val typedValueSecondary = TypedValue()
        theme.resolveAttribute(R.attr.youSecondaryColor, typedValueSecondary, true)
        JoiPlay.secondaryColor = typedValueSecondary.data
        super.onCreate(savedInstanceState)
        JoiPlay.joiFile = joiFile
        setContentView(R.layout.activity_main)
        val mainLay: RelativeLayout = findViewById(R.id.mainLay)
        toolbar = findViewById(R.id.toolbar)
        mainBannerAdLay = findViewById(R.id.mainBannerAdLay)
        setSupportActionBar(toolbar)
        navController = Navigation.findNavController(this, R.id.nav_host)
        // The lock screen is shown only when the lockscreen setting is on and JoiPlay is not yet
        // initialized; otherwise the launcher toolbar mode is entered directly.
        if (!settings.app.getBoolean("lockscreen", false) || JoiPlay.isInitialized) {
            showLauncherToolbar()
        } else {
            try {
                val topFragment = getTopFragment(supportFragmentManager)
                // The direction is chosen by the current destination. When the lock screen is
                // already showing, no navigation happens; for any other unknown destination the
                // global action is used. Every branch passes false as the argument.
                val action: NavDirections? = when (topFragment) {
                    is LauncherFragment -> LauncherFragmentDirections.actionLauncherFragmentToLockScreenFragment(false)

                    is SettingsFragment -> SettingsFragmentDirections.actionSettingsFragmentToLockScreenFragment(false)

                    is LockScreenFragment -> null
                    else -> NavGraphDirections.actionGlobalLockScreenFragment(false)
                }
                action?.let { navController.navigate(it) }
                // Setting toolbarHidden here makes onNewIntent, updateBannerAd and back handling
                // ignore input while locked.
                hideToolbar()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Permission checks and updateBannerAd run on the IO dispatcher; dialogs and the
        // notification request are posted back with runOnUiThread. Throwables are printed by the
        // handler instead of crashing.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 33+ the three media read permissions are checked; on older versions read
                // and write external storage are checked.
                val permissionsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) hasPermissions(
                    listOf(
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_VIDEO"
                    )
                ) else hasPermissions(
                    listOf(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"
                    )
                )
                if (!permissionsGranted) {
                    runOnUiThread { showStoragePermissionDialog() }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) initLog()
                        else runOnUiThread { showManageStoragePermissionDialog() }
                    } else {
                        initLog()
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val notificationsPermissionGranted = hasPermissions(
                    listOf(
                        "android.permission.POST_NOTIFICATIONS"
                    )
                )
                // The notification request is made only on API 33+ while the permission is
                // missing, and it is skipped when the hideNotificationPermissionDialog setting is
                // on.
                if (!notificationsPermissionGranted && !settings.app.getBoolean("hideNotificationPermissionDialog", false)) {
                    runOnUiThread { notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS") }
                }
            }
            updateBannerAd()
        }
        if (intent != null) {
            // Kotlin's and evaluates both operands, so handleIntentFile always runs. The URI
            // branch runs only when handleIntentFile returned false and the toolbar is not hidden.
            if (!handleIntentFile(intent) and !toolbarHidden) {
                val uri: Uri? = getIntent().data
                if (uri != null) {
                    // Ref.ObjectRef is a mutable holder. The coroutine stores the fragment in it,
                    // and CreateUriCompletion reads it once the job completes. Launching on the
                    // Main dispatcher defers the lookup until after onCreate returns.
                    val fragment = Ref.ObjectRef<Fragment>()
                    scope.launch {
                        fragment.element = getTopFragment(supportFragmentManager)
                    }.invokeOnCompletion(CreateUriCompletion(this, fragment, uri))
                }
            }
        }

        try {
            // Notification channels and schedules are set up only while LauncherUtils reports
            // setup as not done. On API 25+ this is skipped when notifications are disabled; below
            // that they are assumed enabled. Patcher.patch shares the try, so an exception during
            // setup also skips the patch, and all errors are swallowed.
            if (!LauncherUtils.isNotificationSetupDone()) {
                var mNotificationsEnabled = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    val notificationManager =
                        this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationsEnabled = notificationManager.areNotificationsEnabled()
                }
                if (mNotificationsEnabled) {
                    LauncherUtils.createNotificationChannels(this)
                    LauncherUtils.scheduleNotifications(this)
                }
            }
            Patcher.patch()
        } catch (e: Exception) {
        }
        try {
            // version.json in filesDir holds the last recorded AppVersion. When the file is
            // missing or its code is below the constant, the file is rewritten and the about
            // dialog is shown once. For example, a stored code equal to the constant does nothing.
            // Malformed JSON throws, and the exception is logged with no dialog.
            var updateVersion = true
            val versionFile = File("${filesDir.absolutePath}/version.json")
            if (versionFile.exists()) {
                val previousVersion =
                    Json.decodeFromString<AppVersion>(versionFile.readText())
                if (previousVersion.code >= 120023) updateVersion = false
            }
            if (updateVersion) {
                val newVersion = AppVersion(120023, "1.20.023-patreon")
                versionFile.writeText(Json.encodeToString(newVersion))
                showAboutDialog()
            }
        } catch (e: Exception) {
            LogUtils.log(Log.getStackTraceString(e))
        }
        // Running services are scanned by class name so that UpdateService is not started a second
        // time.
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var updateServiceRunning = false
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateService::class.java.name == service.service.className) {
                updateServiceRunning = true
                break
            }
        }
        // UpdateService starts only when it is not already running, the activity is not paused and
        // contentFilter is off. API 26+ requires startForegroundService for a service started this
        // way.
        if (!updateServiceRunning && !paused && !JoiPlay.settings.app.getBoolean("contentFilter", false)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(Intent(this, UpdateService::class.java))
            } else {
                startForegroundService(Intent(this, UpdateService::class.java))
            }
        }
    }

    /**
     * Deletes the previous JoiPlay.txt under externalFilesDir/logs, then writes a header with
     * timestamp, version code, device brand and model, and SDK level through LogUtils. It runs on
     * IO; if JoiPlay.externalFilesDir is null, the !! throws inside the coroutine and the handler
     * only prints it.
     */
    internal fun initLog() {
        val handler = CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
        CoroutineScope(Dispatchers.IO).launch(handler) {
            if (!File("${JoiPlay.externalFilesDir!!.absolutePath}/logs/JoiPlay.txt").exists()) {
            } else {
                File("${JoiPlay.externalFilesDir!!.absolutePath}/logs/JoiPlay.txt").delete()
            }
            LogUtils.log(
                "\n-----JoiPlay Log File-----\n" + "Date = " + SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Calendar.getInstance().time) + "\n" + "Version = 120023\n" + "Device = ${Build.BRAND + " " + Build.MODEL}\n" + "SDK Version = ${Build.VERSION.SDK_INT}\n"
            )
        }
    }

    /**
     * True only when every listed permission is granted; an empty list returns true.
     */
    fun hasPermissions(permissions: List<String>): Boolean {
        var granted = true
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false
            }
        }
        return granted
    }

    /**
     * The menu resource depends on contentFilter. The current toolbar mode is then reapplied,
     * because the show/hide methods set item visibility and the items only exist after inflation.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (JoiPlay.settings.app.getBoolean("contentFilter", false)) menuInflater.inflate(R.menu.actionbar_menu_safe, menu)
        else {
            menuInflater.inflate(R.menu.actionbar_menu, menu)
        }

        if (launcherVisible) showLauncherToolbar()
        else if (settingsShown) showSettingsToolbar()
        else if (toolbarHidden) hideToolbar()

        // Each item's title and icon are recolored with the theme's youOnBackgroundColor, spanning
        // the whole title (0 to length), one submenu level deep. Any failure leaves the default
        // colors.
        try {
            val typedValueOnBackground = TypedValue()
            theme.resolveAttribute(R.attr.youOnBackgroundColor, typedValueOnBackground, true)
            val colorOnBackground = typedValueOnBackground.data
            for (menuIter in 0 until menu.size()) {
                val item = menu.getItem(menuIter)
                val spanString = SpannableString(menu.getItem(menuIter).title.toString())
                val end = spanString.length
                spanString.setSpan(
                    ForegroundColorSpan(colorOnBackground),
                    0,
                    end,
                    0
                )
                item.title = spanString
                item.icon?.setTint(colorOnBackground)
                if (item.hasSubMenu()) {
                    for (subMenuIter in 0 until (item.subMenu?.size() ?: 0)) {
                        val subItem = item.subMenu!!.getItem(subMenuIter)
                        val subSpanString = SpannableString(item.subMenu!!.getItem(subMenuIter).title.toString())
                        val subEnd = subSpanString.length
                        subSpanString.setSpan(
                            ForegroundColorSpan(colorOnBackground),
                            0,
                            subEnd,
                            0
                        )
                        subItem.title = subSpanString
                        subItem.icon?.setTint(colorOnBackground)
                    }
                }
            }
        } catch (e: Exception) {
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The layout_disable_animation checkbox shows the inverse of the layoutAnimations setting,
     * which defaults to true, so it is unchecked by default. The item is searched at top level and
     * one submenu level down.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (item.itemId == R.id.layout_disable_animation) {
                    item.isChecked =
                        !JoiPlay.settings.app.getBoolean("layoutAnimations", true)
                }
                if (item.hasSubMenu()) {
                    val submenu = item.subMenu
                    if (submenu != null) {
                        for (j in 0 until submenu.size()) {
                            val subItem = submenu.getItem(j)
                            if (subItem.itemId == R.id.layout_disable_animation) {
                                subItem.isChecked =
                                    !JoiPlay.settings.app.getBoolean(
                                        "layoutAnimations",
                                        true
                                    )
                            }
                        }
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handled ids fall through to return true; any other id is passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.actionbar_settings -> {
                val bundle = Bundle()
                navController.navigate(R.id.action_launcherFragment_to_settingsFragment2, bundle)
                showSettingsToolbar()
            }

            // The up arrow is enabled only in settings mode, so home leads back to the launcher
            // destination.
            android.R.id.home -> {
                navController.navigate(R.id.action_settingsFragment_to_launcherFragment2)
                showLauncherToolbar()
            }

            R.id.actionbar_help -> showAssetPage("help/index-en.html")

            R.id.actionbar_hub -> {
                // While contentFilter is on, the hub is replaced by a message dialog.
                if (JoiPlay.settings.app.getBoolean("contentFilter", false)) {
                    val dialog = MaterialDialog(this@MainActivity)
                    dialog.message(R.string.content_filtered)
                    dialog.positiveButton(R.string.ok) {
                        dialog.dismiss()
                    }
                    dialog.show()
                } else {
                    startActivity(Intent(this, HubActivity::class.java))
                }
            }

            R.id.actionbar_about -> {
                showAboutDialog()
            }

            R.id.actionbar_filter -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.showFilterDialog()
            }

            R.id.actionbar_br -> {
                // Two parameter sets are built: an encrypted one using ZIP_STANDARD with STORE (no
                // compression), and an unencrypted one using DEFLATE at FAST. Both set
                // isIncludeRootFolder to false so entries are relative to the chosen folder. Both
                // are passed with the fixed password chars to the chooser actions.
                val encryptedZipParameters = ZipParameters().apply {
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.ZIP_STANDARD
                    compressionMethod = CompressionMethod.STORE
                    isIncludeRootFolder = false
                }
                val compressedZipParameters = ZipParameters().apply {
                    isEncryptFiles = false
                    compressionMethod = CompressionMethod.DEFLATE
                    compressionLevel = CompressionLevel.FAST
                    isIncludeRootFolder = false
                }

                val passwordChars = "joiplaybackupfile".toCharArray()

                // A single non-cancelable, indeterminate progress dialog is shared by backup and
                // restore. Its text view is handed to the actions so they can report progress.
                val progressDialog = MaterialDialog(translatedActivity)
                    .cancelable(false)
                    .customView(R.layout.dialog_progress, noVerticalPadding = false)
                progressDialog.getCustomView()
                    .findViewById<LinearProgressIndicator>(R.id.dialogProgressBar).isIndeterminate =
                    true
                val dialogProgressText =
                    progressDialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText)
                // The positive button opens a folder chooser that can create folders for the
                // backup target. The negative button opens a file chooser restricted by
                // BackupFileFilter for restore.
                val dialog = MaterialDialog(translatedActivity).title(R.string.backuprestore)
                    .message(R.string.backuprestore_msg).positiveButton(R.string.backup) {
                        val zipDialog = MaterialDialog(translatedActivity).title(R.string.backup)
                            .message(R.string.backup_msg).folderChooser(
                                this@MainActivity,
                                allowFolderCreation = true,
                                selection = BackupDialogAction(dialogProgressText, this, progressDialog, passwordChars, compressedZipParameters, encryptedZipParameters)
                            )
                        zipDialog.show()
                    }.negativeButton(R.string.restore) {
                        val zipDialog =
                            MaterialDialog(translatedActivity).title(R.string.restore)
                                .message(R.string.restore_msg).fileChooser(
                                    this@MainActivity, filter = BackupFileFilter,
                                    selection = RestoreFileAction(dialogProgressText, this, progressDialog, passwordChars)
                                )
                        zipDialog.show()
                    }
                dialog.show()
            }

            R.id.add_fab_add_game -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.addGame()
            }

            R.id.add_fab_import_rga -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.importRga()
            }

            R.id.add_fab_import_archive -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.importArchive()
            }

            R.id.add_fab_install_package -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.installPackage()
            }

            R.id.layout_disable_animation -> {
                // The checkbox is flipped here, not by the framework, and the new state is passed
                // to the launcher as "animations disabled".
                item.isChecked = !item.isChecked
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.setAnimationsDisabled(item.isChecked)
            }

            R.id.layout_grid_small -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.setLayoutMode(LauncherFragment.LayoutMode.GridSmall, null)
            }

            R.id.layout_grid_large -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.setLayoutMode(LauncherFragment.LayoutMode.GridLarge, null)
            }

            R.id.layout_list -> {
                val fragment = getTopFragment(supportFragmentManager)
                if (fragment is LauncherFragment) fragment.setLayoutMode(LauncherFragment.LayoutMode.List, null)
            }

            R.id.invalidate_games -> {
                // Every game's availability is recomputed and saved on IO. The completion handler
                // then asks the launcher to refresh its list, and it runs even when the job
                // failed.
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
                    val games = JoiPlay.games
                    for (game in games) {
                        game.invalidateAvailability()
                    }
                    JoiPlay.saveGames()
                }.invokeOnCompletion {
                    val fragment = getTopFragment(supportFragmentManager)
                    if (fragment is LauncherFragment) fragment.refreshGames(true)
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Resolves the intent data to a filesystem path through PathUtils; a missing URI or any
     * resolution error returns false. The extension is lowercased, so "Game.SWF" matches "swf".
     * Only swf (launched in scope, errors logged) and jgp (forwarded with the same URI to
     * InstallerActivity) return true.
     */
    fun handleIntentFile(intent: Intent): Boolean {
        val intentData = intent.data ?: return false
        val file = try {
            File(PathUtils.getPath(this, intentData))
        } catch (e: Exception) {
            null
        } ?: return false
        Log.d("File", file.absolutePath)
        when (file.extension.lowercase(Locale.getDefault())) {
            "swf" -> {
                Log.d("JoiPlay", "SWF File")
                scope.launch {
                    try {
                        LauncherUtils.launchSwf(this@MainActivity, file)
                    } catch (e: Exception) {
                        LogUtils.log(e.stackTraceToString())
                    }
                }
                return true
            }
            "jgp" -> {
                startActivity(Intent(this, InstallerActivity::class.java).setData(intentData))
                return true
            }
        }
        return false
    }

    private fun handleGameUpdate(intent: Intent) {
        // The "id" extra defaults to 0 and is also used as the id of the notification to cancel.
        // Only the first entry of the "links" JSON array is opened in a viewer, and an empty array
        // opens nothing. A missing or invalid links string makes JSONArray throw, which
        // onNewIntent swallows.
        val gameId = intent.getIntExtra("id", 0)
        intent.getStringExtra("version")
        val gameLinks = intent.getStringExtra("links")

        val notificationManagerCompat = NotificationManagerCompat.from(this)
        notificationManagerCompat.cancel(null, gameId)

        val jsonLinksArray = JSONArray(gameLinks)

        if (jsonLinksArray.length() > 0) {
            val url = jsonLinksArray.getJSONObject(0).getString("url")

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // New intents are ignored entirely while the toolbar is hidden, which is the lock-screen
        // mode.
        if (toolbarHidden) return
        if (intent != null) {
            if (intent.action == "JoiPlay.GameUpdate.ACTION") {
                try {
                    handleGameUpdate(intent)
                } catch (e: Exception) {
                }
                return
            }
            val uri = intent.data
            // Unlike onCreate, the URI completion runs whenever data is present, whether or not
            // handleIntentFile handled the file.
            handleIntentFile(intent)
            if (uri != null) {
                val fragment = Ref.ObjectRef<Fragment>()
                scope.launch {
                    fragment.element = getTopFragment(supportFragmentManager)
                }.invokeOnCompletion(NewIntentUriCompletion(fragment, this, uri))
            }
        }
    }

    /**
     * Launcher mode: no up arrow, app name as title, and every toolbar item visible.
     */
    internal fun showLauncherToolbar() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
        }
        title = getString(R.string.appName)
        toolbar.menu.forEach {
            it.isVisible = true
        }
        launcherVisible = true
        settingsShown = false
        toolbarHidden = false
    }

    /**
     * Hidden mode: no up arrow and every item hidden. toolbarHidden then suppresses intents,
     * banners and back navigation.
     */
    internal fun hideToolbar() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
        }
        title = getString(R.string.appName)
        toolbar.menu.forEach {
            it.isVisible = false
        }
        launcherVisible = false
        settingsShown = false
        toolbarHidden = true
    }

    /**
     * Settings mode: up arrow shown, settings title, and all items hidden, so only home is
     * actionable.
     */
    internal fun showSettingsToolbar() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        title = getString(R.string.settings)
        toolbar.menu.forEach {
            it.isVisible = false
        }
        launcherVisible = false
        settingsShown = true
        toolbarHidden = false
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    /**
     * Finishes the whole task, then cancels both this activity's job and the app-wide
     * JoiPlay.appJob, stopping coroutines in both scopes.
     */
    override fun onDestroy() {
        finishAffinity()
        job.cancel()
        JoiPlay.appJob.cancel()
        super.onDestroy()
    }

    fun updateBannerAd() {
        // The banner is skipped when the signatures of the two named packages match, or while the
        // toolbar is hidden. Both operands of or are evaluated, and load errors are ignored.
        if ((this.packageManager.checkSignatures(
                "cyou.joiplay.joiplay",
                "cyou.joiplay.supporterkey"
            ) == PackageManager.SIGNATURE_MATCH) or toolbarHidden
        ) return
        try {
            AdUtils.loadBanner(mainBannerAdLay)
        } catch (e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to joiFile before super, so its pending requests see them first.
        joiFile.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("onBackPressed() is deprecated")
    override fun onBackPressed() {
        // On the launcher, back finishes the activity; in settings, it restores launcher mode and
        // navigates back. In hidden mode nothing happens, so back is consumed on the lock screen.
        if (launcherVisible) {
            finish()
        } else if (!toolbarHidden) {
            if (settingsShown) {
                showLauncherToolbar()
                navController.navigate(R.id.action_settingsFragment_to_launcherFragment2)
                return
            }
        }
    }

    internal fun showManageStoragePermissionDialog() {
        val dialog = MaterialDialog(this)
            .message(R.string.all_files_access_permission_required)
            .positiveButton(R.string.ok) {
                try {
                    // Opens the app-specific all-files access page for this package. If that start
                    // throws, it falls back to the general all-files access settings page.
                    val intent =
                        Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION").apply {
                            addCategory("android.intent.category.DEFAULT")
                            data = Uri.parse(
                                String.format(
                                    "package:%s",
                                    applicationContext.packageName
                                )
                            )
                        }
                    startActivity(intent)
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"
                    startActivity(intent)
                }
            }
            .negativeButton(R.string.quit) {
                // Quit finishes the task; the dialog is non-cancelable, so the user must choose
                // one of the two buttons.
                finishAffinity()
            }
            .cancelable(false)

        dialog.show()
    }

    internal fun showStoragePermissionDialog() {
        MaterialDialog(this)
            .message(R.string.storage_permission_required)
            .positiveButton(R.string.allow) {
                // The requested set matches what onCreate checks on each API level, and the result
                // returns to permissionLauncher's callback.
                permissionLauncher.launch(
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) arrayOf(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                    else arrayOf(
                        "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO"
                    )
                )
            }.cancelable(false)
            .negativeButton(R.string.quit) { _ -> finishAffinity() }
            .show()
    }

    /**
     * The title carries the version name, and the text lists gameSession contributor names joined
     * by ", ". The translation credit appears only when the default language is vi or ru. The
     * buttons open external pages, a mail composer, or the bundled licenses page through
     * showAssetPage.
     */
    private fun showAboutDialog() {
        val dialog = MaterialDialog(translatedActivity).customView(
            R.layout.dialog_about,
            noVerticalPadding = false
        )
        val view = dialog.getCustomView()
        val aboutTitle = view.findViewById<MaterialTextView>(R.id.aboutTitle)
        val aboutText = view.findViewById<MaterialTextView>(R.id.aboutText)
        val aboutTranslationText = view.findViewById<MaterialTextView>(R.id.aboutTranslationText)
        val aboutWebButton = view.findViewById<AppCompatImageButton>(R.id.aboutWebButton)
        val aboutMailButton = view.findViewById<AppCompatImageButton>(R.id.aboutMailButton)
        val aboutDiscordButton = view.findViewById<AppCompatImageButton>(R.id.aboutDiscordButton)
        val aboutLicensesButton = view.findViewById<MaterialButton>(R.id.aboutLicensesButton)

        aboutTitle.text = getString(R.string.about_title, "1.20.023-patreon")
        aboutText.text =
            resources.getString(R.string.about_msg, contributors.names.joinToString(", "))

        val language = Locale.getDefault().language
        if (language == "vi" || language == "ru") {
            aboutTranslationText.visibility = View.VISIBLE
            aboutTranslationText.setText(R.string.translation_by)
        }

        aboutWebButton.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://linktr.ee/example")
                )
            )
        }
        aboutDiscordButton.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://discord.gg/example")
                )
            )
        }
        aboutMailButton.setOnClickListener {
            val to = "support@app.example"
            val mailUri = "mailto:$to?subject=JoiPlay&body=".toUri()
            startActivity(
                Intent(Intent.ACTION_SENDTO, mailUri)
            )
        }

        aboutLicensesButton.setOnClickListener { showAssetPage("about/licenses.html") }

        dialog.show()
    }

    /** Shows the bundled page at [path] under the assets in a dialog's WebView. */
    private fun showAssetPage(path: String) {
        val dialog = MaterialDialog(
            translatedActivity
        )
            .customView(R.layout.dialog_help, noVerticalPadding = false)
        val view = dialog.getCustomView()

        val webview = view.findViewById<WebView>(R.id.helpDialogWebview)
        // JavaScript, images and content access are enabled for the bundled pages, and mixed
        // content uses compatibility mode.
        webview.settings.javaScriptEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowContentAccess = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The background is always the dark background color, whatever theme is active.
        webview.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.youBackgroundColorDark
            )
        )

        webview.loadUrl("file:///android_asset/$path")

        dialog.show()
    }

    companion object {
        const val DEFAULT_STATE = 0
    }

    /**
     * The defaults let kotlinx.serialization decode a version.json that lacks either field.
     */
    @Serializable
    data class AppVersion(val code: Int = 0, val name: String = "")
}
