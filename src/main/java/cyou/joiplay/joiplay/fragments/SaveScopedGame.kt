/*
 * Registers a game from an existing folder without extracting anything. It creates the marker
 * files, stores a Game with a null executable path and its flag set to true under
 * fragment.currentFilter, persists the map and refreshes the fragment's list.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun saveScopedGame(folder: File, gameTitle: String, fragment: LauncherFragment, icon: String?, gameVersion: String, gameType: Ref.ObjectRef<String>, rgssaFile: Ref.ObjectRef<File?>) {
    // A failure to create .nomedia or .nosearch is only logged.
    try {
        val nomedia = File(folder.absolutePath + "/.nomedia")
        val nosearch = File(folder.absolutePath + "/.nosearch")

        if (!nomedia.exists()) {
            nomedia.createNewFile()
        }

        if (!nosearch.exists()) {
            nosearch.createNewFile()
        }
    } catch (e: Exception) {
        LogUtils.log("Could not create dot files.")
    }
    // currentFilter is used as it is, and no id is generated here when it is blank.
    val game = Game(gameTitle, fragment.currentFilter, folder.absolutePath, null, icon, gameVersion, gameType.element, true, System.currentTimeMillis(), 0)
    val gameMap = JoiPlay.gameMap
    gameMap.map[fragment.currentFilter] = game
    save(gameMap)
    JoiPlay.gameMap = gameMap

    fragment.games.clear()
    fragment.games.addAll(gameMap.map.values)
    fragment.runOnMainThread {
        fragment.refreshGameList()
    }
    // The rgssa file found in the folder, or null, is passed back through the holder.
    rgssaFile.element = LauncherUtils.findRgssaFile(folder)
}
