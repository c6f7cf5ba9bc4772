/*
 * Reads games.json back into a GameMap; a missing file or any failure reading or decoding it
 * yields an empty map instead of an error.
 */
package cyou.joiplay.joiplay.models

import cyou.joiplay.joiplay.JoiPlay
import java.io.File
import java.util.LinkedHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object GameMapLoader {
    fun load(): GameMap {
        val fullPath = "${JoiPlay.configurationDir.absolutePath}${GameMap.getRelativePath()}"
        val file = File(fullPath)
        // Both fallbacks use LinkedHashMap, which keeps games in insertion order.
        return try {
            if (file.exists()) {
                Json.decodeFromString<GameMap>(file.readText())
            } else GameMap(
                LinkedHashMap()
            )
        } catch (ex: Exception) {
            GameMap(
                LinkedHashMap()
            )
        }
    }
}
