/*
 * Holds the launcher's shared helpers: activity setup (language and bar colours), notification
 * setup, user messages, and the game library kept in JoiPlay's game map. Every way of adding a
 * game (addGame, createGame, importRGA) ends in saveGame, which saves a changed copy of the map
 * and then replaces the one JoiPlay holds, so later loadGames calls see the new game. launchGame
 * chooses between this app's own player activities and a separate engine app, and passes the game
 * and its settings as JSON extras. Runtime-package engine types wait until their RTP is extracted.
 * RGSS archives are handed to FileUtils behind a confirmation dialog.
 */
package cyou.joiplay.joiplay.utilities

import android.app.Activity
import android.content.Intent
import android.os.Environment
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.models.SettingsFactory
import java.io.File
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.fragments.LauncherFragment
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.save
import java.util.Locale
import java.util.UUID
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.joiplay.adapters.GameListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import java.util.concurrent.TimeUnit
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import cyou.joiplay.joiplay.notification.GameUpdateWorker

object LauncherUtils {
    /**
     * Boolean key in the "Configuration" preferences, written by scheduleNotifications and read by
     * isNotificationSetupDone.
     */
    private const val NOTIFICATION_SETUP_DONE = "notificationSetupDone"

    /** Prepares an activity before its views are made: the chosen language and the window colours. */
    fun setupActivity(activity: Activity) {
        applyLocale(activity)
        configureWindow(activity)
    }

    fun prepareActivity(activity: Activity) = setupActivity(activity)

    /** Switches the activity to the language saved in the app settings ("language"). */
    fun applyLocale(activity: Activity) {
        val language = JoiPlay.settings.app.getString("language", "")
        // An empty setting keeps the system language. Any other value, such as "de", becomes the
        // default locale of the whole process through Locale.setDefault, not only of this
        // activity.
        if (language.isEmpty()) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = activity.resources.configuration
        configuration.setLocale(locale)
        // updateConfiguration changes the activity's resources in place, so strings looked up
        // afterwards come in the new locale. Views that are already inflated keep their old text.
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
    }

    /** Gives the status and navigation bars the theme's background colour. */
    fun configureWindow(activity: Activity) {
        val typedValue = TypedValue()
        // resolveAttribute returns false when the theme has no colorBackground, and the bar
        // colours then stay as they were.
        if (activity.theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
            activity.window.statusBarColor = typedValue.data
            activity.window.navigationBarColor = typedValue.data
        }
    }

    /**
     * Separate from JoiPlay.settings; in this object it holds only the notification setup flag.
     */
    private fun preferences() = JoiPlay.appContext.getSharedPreferences("Configuration", Context.MODE_PRIVATE)

    fun isNotificationSetupDone(): Boolean = preferences().getBoolean(NOTIFICATION_SETUP_DONE, false)

    /** Creates the channels the update notifications are posted to (API 26 and up). */
    fun createNotificationChannels(context: Context) {
        // Notification channels don't exist before Android 8.0 (API 26), so older versions have
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // These channel ids must match the ids used when notifications are posted. Creating a
        // channel whose id already exists does not add a second one.
        manager.createNotificationChannel(NotificationChannel("JoiPlay.Update", context.getString(R.string.app_update), NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel("JoiPlay.GameUpdate", context.getString(R.string.game_update), NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Records that notifications are set up, so the channels are created once. */
    fun scheduleNotifications(context: Context) {
        preferences().edit().putBoolean(NOTIFICATION_SETUP_DONE, true).apply()
        // KEEP leaves an already queued "JoiPlay.GameUpdate" job and its timing untouched, so
        // repeated calls don't restart its one-day period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "JoiPlay.GameUpdate", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(GameUpdateWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }

    /** Shows the string as a snackbar on the given view, or as a toast without one. */
    fun showMessage(context: Context, view: View?, message: Int) {
        // A Snackbar needs a view to find its parent layout, so a null view falls back to a Toast
        // on the context.
        if (view != null) Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
        else Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    // Game library members

    private const val GOOGLE_BUILD = false

    /** Whether this is the store build, which uses the plain title field and online search. */
    fun isGoogleBuild(): Boolean = GOOGLE_BUILD

    /** The games of the game map, in its saved order. */
    fun loadGames(): ArrayList<Game> = ArrayList(JoiPlay.getGameMap().map.values)

    /** A map key made from a title: lower case, runs of other characters as "_"; a random key for a blank title. */
    fun generateId(title: String): String {
        // Locale.ROOT keeps the lower-casing independent of the device language. Example: "My
        // Game: Part 2!" becomes "my game: part 2!", then "my_game_part_2_", then "my_game_part_2"
        // once the edge underscores are trimmed.
        val id = title.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
        // A title with no ASCII letters or digits, for example "日本", ends up empty. It then gets
        // 12 hex characters of a random UUID, so it gets a different id on every call.
        return id.ifEmpty { UUID.randomUUID().toString().replace("-", "").take(12) }
    }

    fun toId(title: String): String = generateId(title)

    fun formatName(title: String): String = generateId(title)

    fun showSnackbar(context: Context, view: View?, message: Int) = showMessage(context, view, message)

    fun showError(context: Context, view: View?, message: Int) = showMessage(context, view, message)

    /** Puts [game] into the game map under its id and saves games.json. */
    fun saveGame(game: Game) {
        // Works on a copy, so JoiPlay's current map is left unchanged until the new one is saved.
        val map = LinkedHashMap(JoiPlay.getGameMap().map)
        // An existing id is overwritten and keeps its place in the LinkedHashMap order; a new id
        // is appended at the end.
        map[game.id] = game
        val gameMap = GameMap(map)
        gameMap.save()
        // Assigned only after save returns, so if save throws, JoiPlay keeps the old map.
        JoiPlay.gameMap = gameMap
    }

    /**
     * Adds the game the add-game dialogs collected. The type is found from the game's files when
     * not set. Returns null (and adds nothing) for a blank title or executable, or an unsupported type.
     */
    fun addGame(context: Context?, entry: LauncherFragment.SimpleGameEntry): Game? {
        if (entry.title.isBlank() || entry.executable.isBlank()) return null
        // The entry is changed in place, so the type found here and the id generated below remain
        // visible to the caller. A blank result means the files were not recognised.
        if (entry.type.isBlank()) entry.type = FileUtils.findGameType(File(entry.folder), File(entry.folder, entry.executable))
        if (entry.type.isBlank()) return null
        // An id that the dialogs already set is kept. A game with the same id as a saved one
        // replaces it in saveGame.
        if (entry.id.isBlank()) entry.id = generateId(entry.title)
        val game = Game(entry.title, entry.id, entry.folder, entry.executable, entry.icon, entry.version, entry.type, false, System.currentTimeMillis(), 0)
        saveGame(game)
        return game
    }

    /** Adds a game from its folder and executable; returns the game folder, or null for an unsupported type. */
    fun createGame(context: Context, title: String, version: String, folder: String, executable: String): File? {
        val entry = LauncherFragment.SimpleGameEntry(title = title, version = version, folder = folder, executable = executable)
        // Returns the folder rather than the Game, so the caller only learns whether the game was
        // added.
        return if (addGame(context, entry) != null) File(folder) else null
    }

    /** Player activities of this app, by class name, for the game types it plays itself. */
    private fun playerActivity(type: String): String? = when (type) {
        "rpgmmv", "rpgmmz", "html", "construct" -> "cyou.joiplay.joiplay.html.HTMLActivity"
        "tyrano" -> "cyou.joiplay.joiplay.html.TyranoActivity"
        "flash" -> "cyou.joiplay.joiplay.activities.RuffleActivity"
        else -> null
    }

    /**
     * Starts a game: its own player for the types this app plays, else the engine app of its type.
     * The intent carries the game ("game") and the game's settings, or the global ones ("settings"),
     * both as JSON. Run-time-package types without their RTP get the RTP dialog first; a missing
     * engine app gets the install prompt.
     */
    fun launchGame(context: Context, game: Game) {
        // Per-game settings take priority; when SettingsFactory.load returns null, the global
        // settings are used.
        val settings = SettingsFactory.load(game) ?: JoiPlay.settings
        // A non-null class name means this app runs the game itself; the intent then targets that
        // activity by name in this package.
        val player = playerActivity(game.type)
        val intent = if (player != null) {
            Intent().setClassName(context.packageName, player)
        } else {
            // A type with neither an own player nor an engine app returns here without showing any
            // message.
            val app = EngineApps.forType(game.type) ?: return
            // Only the types in RTP_TYPES check the runtime package, and only on the engine-app
            // path.
            if (game.type in RTP_TYPES) {
                val rtp = RTP(context, game.type)
                if (!rtp.isExtracted()) {
                    rtp.showRtpDialog()
                    return
                }
            }
            // getLaunchIntentForPackage returns null when no launchable package of that name is
            // found. The install prompt then takes the place of the launch.
            context.packageManager.getLaunchIntentForPackage(app.packageName) ?: run {
                showInstallPrompt(context, context.getString(R.string.engine_app_not_installed, app.name), app.downloadUrl)
                return
            }
        }
        // Both extras use the default Json, so the receiving activity must decode the same Game
        // and settings classes.
        intent.putExtra("game", Json.encodeToString(game))
        intent.putExtra("settings", Json.encodeToString(settings))
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** The install prompt of DialogActionRunnable kind 1: Install opens the download link. */
    private fun showInstallPrompt(context: Context, message: CharSequence, url: String) {
        // show builds and displays the dialog at once; Cancel only closes it.
        MaterialDialog(context).show {
            message(text = message)
            positiveButton(R.string.engine_app_install) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            negativeButton(R.string.cancel)
        }
    }

    /**
     * Engine types whose runtime package must be extracted before launchGame starts them.
     */
    private val RTP_TYPES = listOf("rpgmxp", "rpgmvx", "rpgmvxace", "mkxp-z")

    /** Plays a .swf file that is not in the library, as a Flash game in its own folder. */
    suspend fun launchSwf(activity: Activity, file: File) = withContext(Dispatchers.Main) {
        // The file name without its extension serves as both title and id. For example,
        // /sdcard/Games/intro.swf gives "intro", with folder /sdcard/Games and executable
        // intro.swf. The game is launched but never saved to the library.
        val game = Game(file.nameWithoutExtension, file.nameWithoutExtension, file.parentFile!!.absolutePath, file.name, null, null, "flash", false)
        launchGame(activity, game)
    }

    /** True for a path on the device's primary storage or in the app's own storage (not a removable card). */
    fun isOnPrimaryStorage(file: File): Boolean {
        // canonicalPath resolves symlinks and "..", so the file and the roots are compared in the
        // same form.
        val path = file.canonicalPath
        // listOfNotNull drops getExternalFilesDir when it returns null, which happens when
        // external storage is unavailable.
        val roots = listOfNotNull(Environment.getExternalStorageDirectory(), JoiPlay.appContext.filesDir.parentFile, JoiPlay.appContext.getExternalFilesDir(null))
        // The separator check stops a sibling with a longer name from matching. With the root
        // /storage/emulated/0, the path /storage/emulated/0/Games matches, but
        // /storage/emulated/01 does not.
        return roots.any { root -> root.canonicalPath.let { path == it || path.startsWith(it + File.separator) } }
    }

    /** The RPG Maker XP/VX/VX Ace archive (Game.rgssad, .rgss2a, .rgss3a) at the top of [folder], if any. */
    fun findRgssaFile(folder: File): File? =
        folder.listFiles()?.firstOrNull { it.isFile && it.extension.lowercase(Locale.ROOT) in listOf("rgssad", "rgss2a", "rgss3a") }

    /** `resources/app.asar` of an Electron game in [folder], if any. */
    fun findAsarFile(folder: File): File? = File(folder, "resources/app.asar").takeIf { it.isFile }

    /** Offers to extract the game's RGSS archive [file]; once extracted the archive is deleted. */
    fun deleteRgssaFile(file: File, context: Context) {
        // Nothing is extracted until OK is pressed; Cancel leaves the archive as it is.
        MaterialDialog(context)
            .message(R.string.rgssa_extract_prompt)
            .positiveButton(R.string.ok) { FileUtils.extractRGSSAWithProgress(file, context) }
            .negativeButton(R.string.cancel)
            .show()
    }

    fun handleRgssaFile(file: File, context: Context) = deleteRgssaFile(file, context)

    /** Imports an .rga (a zip with game.cfg): extracts it into the game's folder, saves the game and shows it in [listView]. */
    fun importRGA(context: Context, listView: RecyclerView, games: ArrayList<Game>, zipFile: ZipFile) {
        // Not cancelable, so the user can't close it while extraction runs. The coroutine
        // dismisses it on both success and failure.
        val progDialog = MaterialDialog(context).cancelable(false).customView(R.layout.dialog_progress)
        val progressBar = progDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
        progDialog.show()
        // Runs on the main thread, so the dialog, the progress bar and the list can be touched
        // directly between the RGA steps.
        CoroutineScope(Dispatchers.Main).launch {
            // An invalid archive gives null and skips extraction; otherwise the files go into the
            // folder named by the game read from the archive.
            val game = if (RGA.isValidAsync(zipFile)) RGA.getGameAsync(zipFile) else null
            val extracted = game != null && RGA.unrgaAsync(context, zipFile, File(game.folder), progressBar)
            progDialog.dismiss()
            // Reports an invalid archive and a failed extraction with the same message.
            if (game == null || !extracted) {
                showMessage(context, listView, R.string.error_could_not_extract_archive)
                return@launch
            }
            // A relative icon path is resolved against the game folder and stored as an absolute
            // path only if that file exists; otherwise the icon value stays as read.
            game.icon?.let { File(game.folder, it) }?.takeIf { it.isFile }?.let { game.icon = it.absolutePath }
            game.date = System.currentTimeMillis()
            // saveGame writes games.json, so it runs on the IO dispatcher, and the coroutine waits
            // for it before reloading.
            withContext(Dispatchers.IO) { saveGame(game) }
            // Reloaded from the saved map rather than appended, so a game whose id already existed
            // is not listed twice.
            val loaded = loadGames()
            (listView.adapter as? GameListAdapter)?.originalGames?.let { it.clear(); it.addAll(loaded) }
            // Both the adapter's originalGames and the caller's games list are refilled, and then
            // the whole list is redrawn.
            games.clear()
            games.addAll(loaded)
            listView.adapter?.notifyDataSetChanged()
        }
    }
}
