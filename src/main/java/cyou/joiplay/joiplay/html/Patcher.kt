/*
 * Rewrites game text with plain find-and-replace rules, keeping only rules for one engine type.
 * loadPatches appends on each call, and patch and patchStream apply every kept rule in load order.
 * The companion patch() only places the user-editable patches file and touches no instance.
 */
package cyou.joiplay.joiplay.html

import android.content.Context
import android.os.Environment
import cyou.joiplay.joiplay.JoiPlay
import org.json.JSONArray
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream

/**
 * Text patches for the scripts and pages a game is served. A patches file is a JSON array of
 * objects: "find" (the text to replace), "replace" (its replacement) and, optionally, "engine"
 * (the game type the patch is for; without it the patch applies to every game).
 */
class Patcher(val context: Context, private val gameFolder: String, private val engineType: String) {
    /**
     * Order matters, because each rule sees the output of the rules before it.
     */
    private val patches = mutableListOf<Pair<String, String>>()

    /** Adds the patches of a patches file for this game's engine. */
    fun loadPatches(inputStream: InputStream) {
        val entries = JSONArray(inputStream.bufferedReader().use { it.readText() })
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            val engine = entry.optString("engine", "")
            // An "engine" that differs from engineType, even only in case, skips the entry. A
            // missing "find" or "replace" makes getString throw, which stops the loop but keeps
            // the rules already added.
            if (engine.isEmpty() || engine == engineType) {
                patches.add(entry.getString("find") to entry.getString("replace"))
            }
        }
    }

    /**
     * Example: rules "a"→"b" then "b"→"c" turn "aa" into "cc", since each replace swaps every
     * occurrence.
     */
    fun patch(text: String): String =
        patches.fold(text) { patched, (find, replace) -> patched.replace(find, replace) }

    fun patchStream(inputStream: InputStream): InputStream {
        // With no rules, the stream is returned unread and stays open for the caller.
        if (patches.isEmpty()) return inputStream
        // Reads the whole stream into memory as UTF-8 and closes it.
        val text = inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return ByteArrayInputStream(patch(text).toByteArray(Charsets.UTF_8))
    }

    companion object {
        /** Puts the bundled patches file in JoiPlay/patches.json, where the user can edit it, when none is there. */
        @JvmStatic
        fun patch() {
            val file = File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/patches.json")
            // An existing file is never overwritten, so user edits survive.
            if (file.exists()) return
            file.parentFile?.mkdirs()
            JoiPlay.appContext.assets.open("patches.json").use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        }
    }
}
