package cyou.joiplay.joiplay.models

import cyou.joiplay.commons.models.Game

@kotlinx.serialization.Serializable
data class GameMap(
    val map: MutableMap<String, Game>
) {
    /**
     * This empty companion lets extensions such as getRelativePath attach to GameMap.
     */
    companion object
}
