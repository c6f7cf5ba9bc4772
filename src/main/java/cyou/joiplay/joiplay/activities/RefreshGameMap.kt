/*
 * Rebuilds the game map from loaded games, skipping those whose folder is missing, saves it and
 * sets it as JoiPlay.gameMap.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.GameMap
import cyou.joiplay.joiplay.models.save
import cyou.joiplay.joiplay.utilities.LauncherUtils
import java.io.File

suspend fun refreshGameMap() {
    val gameMap = GameMap(LinkedHashMap<String, Game>().apply {
        LauncherUtils.loadGames().forEach { game ->
            if (File(game.folder).exists()) {
                // Duplicate ids: last one wins, first position kept.
                put(game.id, game)
            }
        }
    })
    gameMap.save()
    JoiPlay.gameMap = gameMap
}
