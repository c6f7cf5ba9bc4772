/*
 * Loads the ignore list, indexes the title database by lowercase title and walks the library,
 * notifying for each game that passes the version and ignore checks. isNewer compares split
 * version parts.
 */
package cyou.joiplay.joiplay.notification

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.GameDB
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The periodic game update check: each library game whose title database entry has a newer version
 * gets a [GameUpdateNotification], unless that update was ignored (update-ignore.json).
 */
class GameUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val ignoreFile = File(applicationContext.filesDir, "update-ignore.json")
        // A missing, unreadable or malformed ignore file counts as an empty list, so the check
        // still runs.
        val ignored = if (ignoreFile.exists()) runCatching { Json.decodeFromString<List<String>>(ignoreFile.readText()) }.getOrDefault(emptyList()) else emptyList()
        // Titles match case-insensitively, and if two entries share a lowercase title, associateBy
        // keeps the last one.
        val entries = GameDB.getEntries(applicationContext).associateBy { it.title.lowercase() }
        for (game in JoiPlay.getGameMap().map.values) {
            val entry = entries[game.title.lowercase()] ?: continue
            if (!isNewer(entry.version, game.version)) continue
            // Skipped only when this exact key is in the list: the id, "::", and the version with
            // every double quote changed to "~".
            if ("${entry.id}::${entry.version.replace("\"", "~")}" in ignored) continue
            GameUpdateNotification(applicationContext, entry).show()
        }
        return Result.success()
    }

    companion object {
        /** Compares dotted versions part by part, numbers as numbers: "1.10" is newer than "1.9". */
        fun isNewer(offered: String, installed: String?): Boolean {
            // A library game with no version is never reported.
            if (installed.isNullOrBlank()) return false
            val a = offered.split('.', '-', ' ')
            val b = installed.split('.', '-', ' ')
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { "0" }
                val y = b.getOrElse(i) { "0" }
                // Parts compare as integers when both parse, otherwise as strings. "1.10" against
                // "1.9" gives 10 > 9, so it is newer. "1.0" against "1" pads the missing part with
                // "0", so they are equal and it is not newer.
                val c = if (x.toIntOrNull() != null && y.toIntOrNull() != null) x.toInt().compareTo(y.toInt()) else x.compareTo(y)
                if (c != 0) return c > 0
            }
            return false
        }
    }
}
