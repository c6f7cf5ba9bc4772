package cyou.joiplay.joiplay.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.utilities.RenPyArchive
import cyou.joiplay.joiplay.utilities.RpgMakerDecrypter
import cyou.joiplay.joiplay.utilities.RpgMakerScripts
import cyou.joiplay.joiplay.utilities.RpycDecompiler
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Decrypts the images and audio of an RPG Maker MV/MZ game; the result goes into [decrypted]. */
suspend fun showMenuDecryptAsync(decrypted: Ref.BooleanRef, game: Game) {
    // The ref stays false until this returns, so showMenuDecryptFinished must run afterwards or it
    // reports failure.
    decrypted.element = withContext(Dispatchers.IO) { RpgMakerDecrypter.decryptProject(game.folder, game.type) }
}

/** Closes the decrypting dialog and tells the user how it went. */
fun showMenuDecryptFinished(dialog: MaterialDialog, decrypted: Ref.BooleanRef, view: View) {
    // Posting to the main looper lets this be called from a background coroutine.
    Handler(Looper.getMainLooper()).post {
        dialog.dismiss()
        MaterialDialog(view.context).show {
            if (decrypted.element) {
                message(R.string.decrypt_done)
            } else {
                title(R.string.error)
                message(R.string.decrypt_failed)
            }
            positiveButton(R.string.ok)
        }
    }
}

/** Shows a plain message dialog on the main thread, from any thread. */
internal fun showMenuMessage(context: Context, message: Int, title: Int? = null) {
    Handler(Looper.getMainLooper()).post {
        MaterialDialog(context).show {
            title?.let { title(it) }
            message(message)
            positiveButton(R.string.ok)
        }
    }
}

/**
 * Finds the RGSS archive (.rgssad, .rgss2a or .rgss3a, named Game or after the game's executable)
 * of an RPG Maker XP/VX/VX Ace game.
 */
suspend fun showMenuUnpackAsync(outputFile: Ref.ObjectRef<File>, game: Game) {
    withContext(Dispatchers.IO) {
        // With no archive the ref keeps its value, null for a fresh ObjectRef, which
        // showMenuUnpackFinished reports as none.
        LauncherUtils.findRgssaFile(File(game.folder))?.let {
            outputFile.element = it
        }
    }
}

/** Unpacks the archive found (removed afterwards), or says that the game has none. */
fun showMenuUnpackFinished(outputFile: Ref.ObjectRef<File>, view: View) {
    val archive = outputFile.element
    if (archive == null) {
        showMenuMessage(view.context, R.string.no_rgss_archive)
    } else {
        FileUtils.extractRGSSAWithProgress(archive, view.context)
    }
}

/**
 * For /g this gives /g/www/data when that directory exists, else /g/data, even if /g/data is
 * missing.
 */
internal fun mvDataFolder(folder: String): File =
    File(folder, "www/data").takeIf { it.isDirectory } ?: File(folder, "data")

/**
 * Rewrites the map files (data/MapNNN.json) of an RPG Maker MV/MZ game without their white space,
 * so they load faster; the game data stays the same.
 */
fun showMenuOptimizeMaps(view: View, game: Game) {
    try {
        // The whole name must match: Map001.json and map7.JSON pass, MapInfos.json does not; a
        // null listing counts as no maps.
        val maps = mvDataFolder(game.folder).listFiles { f -> f.isFile && f.name.matches(Regex("Map\\d+\\.json", RegexOption.IGNORE_CASE)) }
        if (maps.isNullOrEmpty()) {
            showMenuMessage(view.context, R.string.optimize_maps_none)
            return
        }
        for (map in maps) {
            val text = map.readText()
            // Only a top-level object or array is rewritten, via org.json's compact toString;
            // other values skip the file.
            val compact = when (val value = JSONTokener(text).nextValue()) {
                is JSONObject -> value.toString()
                is JSONArray -> value.toString()
                else -> continue
            }
            // Writing only shorter text leaves already compact maps untouched.
            if (compact.length < text.length) map.writeText(compact)
        }
        showMenuMessage(view.context, R.string.optimize_maps_done)
    } catch (e: Exception) {
        // An error ends the loop; maps rewritten before it keep their new text.
        LogUtils.logError(Log.getStackTraceString(e))
        showMenuMessage(view.context, R.string.optimize_maps_failed, R.string.error)
    }
}

/**
 * Unpacks the Ren'Py archives (.rpa) of the game into its game folder and removes them. A broken
 * archive throws, which ends in UnpackExceptionHandler's error dialog.
 */
fun showMenuUnpackArchives(view: View, game: Game) {
    val gameDir = File(game.folder, "game").takeIf { it.isDirectory } ?: File(game.folder)
    // The walk is recursive and ignores case, so Data/a.RPA is found; the list is fixed before
    // extracting, so unpacked files are not walked.
    val archives = gameDir.walk().filter { it.isFile && it.extension.lowercase() == "rpa" }.toList()
    if (archives.isEmpty()) {
        showMenuMessage(view.context, R.string.unpack_archives_none)
        return
    }
    for (archive in archives) {
        // Deletion follows a returned extract, so an archive that throws stays, as do those after
        // it.
        RenPyArchive.extract(archive, archive.parentFile!!)
        archive.delete()
    }
    showMenuMessage(view.context, R.string.unpack_archives_done)
}

/**
 * RPG Maker XP/VX/VX Ace: unpacks the scripts file (Data/Scripts.rxdata, .rvdata or .rvdata2) into a
 * Scripts folder of .rb files, or, when that folder is there, packs it back into the scripts file.
 */
fun showMenuUnpackRepack(view: View, game: Game) {
    try {
        val scriptsFile = RpgMakerScripts.findScriptsFile(File(game.folder))
        if (scriptsFile == null) {
            showMenuMessage(view.context, R.string.unpack_repack_scripts_none)
            return
        }
        val folder = File(game.folder, "Scripts")
        // The Scripts folder decides the direction: absent means unpack, present means repack, so
        // calls alternate.
        if (folder.isDirectory) {
            RpgMakerScripts.repack(folder, scriptsFile)
            showMenuMessage(view.context, R.string.repack_scripts_done)
        } else {
            RpgMakerScripts.unpack(scriptsFile, folder)
            showMenuMessage(view.context, R.string.unpack_scripts_done)
        }
    } catch (e: Exception) {
        LogUtils.logError(Log.getStackTraceString(e))
        showMenuMessage(view.context, R.string.unpack_repack_scripts_failed, R.string.error)
    }
}

/**
 * Decompiles the compiled Ren'Py scripts (.rpyc) that have no .rpy beside them. A failure throws,
 * which ends in DecompileExceptionHandler's error dialog.
 */
fun showMenuDecompile(view: View, game: Game) {
    val compiled = File(game.folder).walk().filter {
        it.isFile && it.extension.lowercase() == "rpyc" && !File(it.parentFile, it.nameWithoutExtension + ".rpy").exists()
    }.toList()
    if (compiled.isEmpty()) {
        showMenuMessage(view.context, R.string.decompile_scripts_none)
        return
    }
    for (file in compiled) {
        // Writing beside the .rpyc makes a later run skip it; a throw leaves earlier outputs
        // written.
        File(file.parentFile, file.nameWithoutExtension + ".rpy").writeText(RpycDecompiler.decompile(file))
    }
    showMenuMessage(view.context, R.string.decompile_scripts_done)
}
