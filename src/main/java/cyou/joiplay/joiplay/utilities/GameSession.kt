/*
 * Gives shared constants through GameSession and adds a library-pruning extension on Game.
 */
package cyou.joiplay.joiplay.utilities

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.GameMap
import java.io.File

/**
 * Process-wide session data shared through JoiPlay.gameSession: the names credited in the About
 * dialog.
 */
object GameSession {
    val names: List<String> get() = GameConstants.CREDITS

    /** Entry-path endings that mark a game's engine (see [GameConstants.ASSET_SIGNATURES]). */
    val ASSET_SIGNATURES get() = GameConstants.ASSET_SIGNATURES
}

/** Drops the game from the library when its folder is gone. */
fun Game.invalidateAvailability() {
    // Compares by identity (!==), so only this exact Game object is dropped, not equal copies. A
    // new GameMap replaces JoiPlay.gameMap rather than changing the old map.
    if (!File(folder).exists()) JoiPlay.gameMap = GameMap(JoiPlay.gameMap.map.filterValues { it !== this }.toMutableMap())
}
