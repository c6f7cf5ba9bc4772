/*
 * Long-running game actions started from the library list: removing a game, patching its scripts
 * and exporting it as an archive. Each action starts its own coroutine and does file and
 * games.json work off the main thread. Success is reported through a MaterialDialog on the main
 * thread, and failures are logged through LogUtils and shown as a message instead of being thrown.
 */
package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.html.Patcher
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import cyou.joiplay.joiplay.utilities.RGA
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

/**
 * Removes the game from the library (games.json and the list); with [deleteFolder], and for a game
 * that is not scoped, also its folder, behind the progress dialog.
 */
fun deleteGame(progressDialog: MaterialDialog, game: Game, gameFolder: File, adapter: GameListAdapter, context: Context, viewHolder: GameListAdapter.GameViewHolder, deleteFolder: Boolean = false) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            // Scoped games always keep their folder, and by default only the library entry is
            // removed.
            if (deleteFolder && game.scoped != true) {
                progressDialog.show()
                FileUtils.deleteDirAsync(gameFolder)
            }
            withContext(Dispatchers.IO) {
                // Works on a copy, so the live map is untouched if save throws. JoiPlay.gameMap is
                // replaced only after save returns.
                val map = LinkedHashMap(JoiPlay.getGameMap().map)
                map.remove(game.id)
                val gameMap = GameMap(map)
                gameMap.save()
                JoiPlay.gameMap = gameMap
            }
            // Looks the game up by id in the shown list, which may be filtered. A hidden game has
            // index -1 and is removed only from originalGames.
            val index = adapter.games.indexOfFirst { it.id == game.id }
            adapter.originalGames.removeAll { it.id == game.id }
            if (index >= 0) {
                adapter.games.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
            adapter.updateEmptyState()
        } catch (e: Exception) {
            LogUtils.logError(Log.getStackTraceString(e))
            showMenuMessage(context, R.string.error)
        } finally {
            // Runs on every path, including when the dialog was never shown because the folder
            // stays.
            progressDialog.dismiss()
        }
    }
}

/**
 * Applies the patches (the user's JoiPlay/patches.json or the bundled one, then the game's own
 * patches.json) to the game's scripts, in place.
 */
fun GameListAdapter.patch(viewHolder: GameListAdapter.GameViewHolder, game: Game) {
    val context = viewHolder.itemView.context
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val patcher = Patcher(context, game.folder, game.type)
            val userPatches = File(Environment.getExternalStorageDirectory(), "JoiPlay/patches.json")
            // A user patches.json is used in place of the bundled one. If the bundled asset is
            // missing, it is skipped silently.
            if (userPatches.exists()) {
                userPatches.inputStream().use { patcher.loadPatches(it) }
            } else {
                try {
                    context.assets.open("patches.json").use { patcher.loadPatches(it) }
                } catch (_: java.io.IOException) {
                }
            }
            // The game's own patches.json is loaded on top, after whichever set came first.
            File(game.folder, "patches.json").takeIf { it.exists() }?.inputStream()?.use { patcher.loadPatches(it) }
            var patched = 0
            // Walks every subfolder and runs each .js file, in any letter case, through all loaded
            // patches.
            File(game.folder).walk().filter { it.isFile && it.extension.lowercase() == "js" }.forEach { script ->
                val text = script.readText()
                val result = patcher.patch(text)
                // Only scripts the patcher changed are rewritten and counted, so patch_done
                // reports changed files, not scanned ones.
                if (result != text) {
                    script.writeText(result)
                    patched++
                }
            }
            // Posted to the main looper because this coroutine runs on Dispatchers.IO.
            Handler(Looper.getMainLooper()).post {
                MaterialDialog(context).show {
                    message(text = context.getString(R.string.patch_done, patched))
                    positiveButton(R.string.ok)
                }
            }
        } catch (e: Exception) {
            LogUtils.logError(Log.getStackTraceString(e))
            showMenuMessage(context, R.string.patch_failed, R.string.error)
        }
    }
}


/**
 * Writes the game as an RGA (a zip of its folder with a game.cfg describing it) named after the
 * game into [folder], behind a progress dialog; tells the user where it went or that it failed.
 */
fun exportGame(context: Context, dialog: MaterialDialog, game: Game, folder: File) {
    // Closes the dialog passed in before the progress dialog appears.
    dialog.dismiss()
    val progressDialog = MaterialDialog(context)
        .cancelable(false)
        .customView(R.layout.dialog_progress)
    progressDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.dialogProgressBar).isIndeterminate = true
    progressDialog.getCustomView().findViewById<MaterialTextView>(R.id.dialogProgressText).setText(R.string.exporting_game)
    progressDialog.show()

    val gameFolder = File(game.folder)
    // Characters not allowed in file names become underscores, so the title "A/B: C" gives "A_B_
    // C.rga". A title that is blank after this falls back to the id.
    val target = File(folder, game.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { game.id } + ".rga")
    CoroutineScope(Dispatchers.Main).launch {
        val exported = try {
            // An absolute path is stored relative to the game folder: /g/x/www/index.html with
            // folder /g/x becomes www/index.html. A relative path is kept as it is, and null
            // becomes empty.
            fun relative(path: String?) = path?.let { File(it).let { f -> if (f.isAbsolute) f.relativeToOrSelf(gameFolder).path else it } } ?: ""
            // One key=value per line; a null version is written as an empty value.
            val cfg = "title=${game.title}\nid=${game.id}\nexecFile=${relative(game.execFile)}\nicon=${relative(game.icon)}\nversion=${game.version ?: ""}\ntype=${game.type}\n"
            val result = RGA.rgaAsync(ZipFile(target), gameFolder, null)
            // game.cfg is written into the archive only (replacing there a game.cfg the game has of
            // its own), so the game's folder is left as it is.
            if (result) withContext(Dispatchers.IO) { ZipFile(target).addStream(cfg.byteInputStream(), ZipParameters().apply { fileNameInZip = "game.cfg" }) }
            result
        } catch (e: Exception) {
            LogUtils.logError(Log.getStackTraceString(e))
            // Any exception counts as a failed export, so the failure dialog is shown.
            false
        }
        progressDialog.dismiss()
        MaterialDialog(context).show {
            if (exported) message(text = context.getString(R.string.export_done, target.absolutePath)) else message(R.string.export_failed)
            positiveButton(R.string.ok)
        }
    }
}

