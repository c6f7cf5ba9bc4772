/*
 * getEntries parses the asset on first use and caches the list, and loadGames is the same call.
 */
package cyou.joiplay.joiplay.utilities

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The title database used for title suggestions: a JSON list of [GameEntry] shipped as the asset
 * `gamedb.json`. It is read once and kept.
 */
object GameDB {
    private const val ASSET = "gamedb.json"

    /**
     * Volatile makes the stored list visible to all threads. Two threads on first use may both
     * parse the asset, and the later assignment is kept.
     */
    @Volatile
    private var entries: List<GameEntry>? = null

    fun getEntries(context: Context): List<GameEntry> {
        entries?.let { return it }
        val loaded = context.assets.open(ASSET).bufferedReader().use {
            // ignoreUnknownKeys lets asset entries carry fields that GameEntry does not declare.
            Json { ignoreUnknownKeys = true }.decodeFromString<List<GameEntry>>(it.readText())
        }
        entries = loaded
        return loaded
    }

    fun loadGames(context: Context): List<GameEntry> = getEntries(context)
}
