/*
 * Completes adding a game: writes marker dot files, ensures an id, stores the game in the shared
 * map, refreshes the fragment's list on the main thread and reports any RGSSA file through the
 * passed reference.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils

import java.io.File

import kotlin.jvm.internal.Ref

suspend fun finishGameSetup(
    fragment: LauncherFragment,
    executableFilename: String,
    rgssaFile: Ref.ObjectRef<File?>
) {
    // If the marker files cannot be created, the failure is only logged and setup goes on.
    try {
        val nomedia = File("${fragment.gameEntry.folder}/.nomedia")
        val nosearch = File("${fragment.gameEntry.folder}/.nosearch")
        if (!nomedia.exists()) {
            nomedia.createNewFile()
        }
        if (!nosearch.exists()) {
            nosearch.createNewFile()
        }
    } catch (e: Exception) {
        LogUtils.log("Could not create dot files.")
    }

    // An id that is already set is kept, so re-adding an entry overwrites its slot in the map.
    if (fragment.gameEntry.id.isBlank()) {
        fragment.gameEntry.id = LauncherUtils.generateId(fragment.gameEntry.title)
    }

    val game = Game(
        fragment.gameEntry.title,
        fragment.gameEntry.id,
        fragment.gameEntry.folder,
        executableFilename,
        fragment.gameEntry.icon,
        fragment.gameEntry.version,
        fragment.gameEntry.type,
        false,
        System.currentTimeMillis(),
        0
    )

    var gameMap = JoiPlay.getGameMap()
    gameMap.map[fragment.gameEntry.id] = game
    gameMap.save()
    JoiPlay.gameMap = gameMap
    // The games list is cleared and refilled from the saved map so it matches every stored entry
    // before the refresh is posted.
    fragment.games.clear()
    fragment.games.addAll(gameMap.map.values)

    fragment.runOnMainThread {
        fragment.postRefresh()
    }

    rgssaFile.element = LauncherUtils.findRgssaFile(File(fragment.gameEntry.folder))
}
