/*
 * Game collection keyed by string, saved as JSON to games.json in the configuration directory,
 * overwriting any earlier file.
 */
@file:JvmName("GameMapKt")

package cyou.joiplay.joiplay.models

import cyou.joiplay.commons.models.Game
import cyou.joiplay.joiplay.JoiPlay
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@kotlinx.serialization.Serializable
data class GameMap(
    val map: MutableMap<String, Game>
) {
    /**
     * The empty companion gives getRelativePath a receiver.
     */
    companion object
}

fun GameMap.Companion.getRelativePath() = "/games.json"

fun GameMap.save() {
    val fullPath = "${JoiPlay.configurationDir.absolutePath}${GameMap.getRelativePath()}"
    File(fullPath).writeText(Json.encodeToString(this))
}

/**
 * Java sees this as GameMapKt.saveGameMap.
 */
@JvmName("saveGameMap")
fun save(gameMap: GameMap) = gameMap.save()
