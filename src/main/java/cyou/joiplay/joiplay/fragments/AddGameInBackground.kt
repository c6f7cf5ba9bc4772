/*
 * Runs the add-game steps in order inside a suspend function: gameF is handed to
 * extractGameArchive with the target folder, then a type is resolved into the shared gameType
 * holder, and only when that type is non-blank is the game written into the global game map and
 * persisted. Results go back to the caller through Ref holders. gameType and rgssaFile are written
 * here, while gameTitle and gameVersion are only read.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.GameListAdapter.AdapterMode
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles an unsupported game type: dismisses the progress dialog and shows
 * the "game type not supported" message.
 */
internal fun dismissAndNotifyUnsupportedType(progDialog: MaterialDialog, fragment: LauncherFragment) {
    progDialog.dismiss()
    // requireContext and requireView throw IllegalStateException when the fragment is detached or
    // has no view, so this must run while the fragment is still shown.
    LauncherUtils.showMessage(fragment.requireContext(), fragment.requireView(), R.string.joiaddgameview_gametype_not_supported)
}

/**
 * Background work for adding a game (extract -> detect type -> .nomedia/.nosearch ->
 * register game -> resolve rgssa), each step running on [Dispatchers.IO].
 * An unsupported game type is reported on the UI thread via `activity.runOnUiThread`.
 */
internal suspend fun addGameInBackground(
    fragment: LauncherFragment,
    gameF: File,
    gameFolder: String,
    progDialog: MaterialDialog,
    gameType: Ref.ObjectRef<String>,
    gameTitle: Ref.ObjectRef<String>,
    execFile: String,
    gameVersion: Ref.ObjectRef<String>,
    rgssaFile: Ref.ObjectRef<File?>,
) {
    withContext(Dispatchers.IO) { extractGameArchive(gameF, gameFolder) }
    // Starts only after extraction has finished, because the withContext calls suspend one after
    // another.
    withContext(Dispatchers.IO) { fragment.resolveGameType(gameType, gameFolder) }

    // A blank type ends the flow before any marker file or map entry is written, so nothing is
    // registered.
    if (gameType.element.isBlank()) {
        val activity = fragment.requireActivity()
        // The dialog and message touch views, so they are posted to the UI thread instead of
        // running on the caller's dispatcher.
        activity.runOnUiThread { dismissAndNotifyUnsupportedType(progDialog, fragment) }
        return
    }

    withContext(Dispatchers.IO) {
        // A failure to create the marker files is only logged, and registration continues without
        // them.
        try {
            val nomedia = File("$gameFolder/.nomedia")
            val nosearch = File("$gameFolder/.nosearch")
            if (!nomedia.exists()) nomedia.createNewFile()
            if (!nosearch.exists()) nosearch.createNewFile()
        } catch (e: Exception) {
            LogUtils.log("Could not create dot files.")
        }

        // currentFilter serves as both the game id and the map key. When it is blank, an id is
        // generated from the title and stored on the fragment, so the later UI calls use the same
        // key.
        if (fragment.currentFilter.isBlank())
            fragment.currentFilter = LauncherUtils.generateId(gameTitle.element)

        val game = Game(
            gameTitle.element,
            fragment.currentFilter,
            gameFolder,
            execFile,
            fragment.gameIcon,
            gameVersion.element,
            gameType.element,
            false,
            System.currentTimeMillis(),
            0,
        )
        val gameMap = JoiPlay.gameMap
        // Any existing entry under the same key is replaced.
        gameMap.map[fragment.currentFilter] = game
        // The map is persisted before the global reference and the fragment list are updated.
        save(gameMap)
        JoiPlay.gameMap = gameMap
        // The fragment's list is rebuilt from every value in the map, not appended to.
        fragment.games.clear()
        fragment.games.addAll(gameMap.map.values)
        // The view updates are sent to the main thread because this block runs on IO.
        fragment.runOnMainThread {
            fragment.filter(fragment.currentFilter)
            fragment.setLayoutMode(AdapterMode.FOLDER, fragment.currentFilter)
        }
        // This is set last, so the rgssa lookup runs only after the game is registered. The caller
        // reads it from the holder once this function returns.
        rgssaFile.element = LauncherUtils.findRgssaFile(File(gameFolder))
    }
}
