/*
 * Builds, reads and writes app-wide and per-game Settings as settings.json files. load() falls
 * back to the hard-coded loadDefault values when the global file is missing or fails to parse.
 * load(game) instead returns null when neither the game folder nor the external JoiPLay/games/<id>
 * copy gives a usable file, so the caller picks the fallback. save writes to either place and is
 * synchronized on the object.
 */
package cyou.joiplay.joiplay.models

import android.os.Build
import android.os.Environment
import android.view.KeyEvent
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.FileUtils
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
object SettingsFactory {
    /**
     * The leading slash is needed because the path is joined to directory paths by plain string
     * concatenation, e.g. dir + "/settings.json".
     */
    private fun getRelativePath() = "/settings.json"

    fun load(): Settings {
        val file = File(JoiPlay.configurationDir.absolutePath + getRelativePath())

        // Any exception, including malformed JSON, a type mismatch or an unreadable file, is
        // swallowed and replaced by defaults; the broken file stays on disk until a later save
        // overwrites it.
        return try {
            if (file.exists()) {
                // ignoreUnknownKeys lets a file with extra keys that Settings does not declare
                // still decode instead of throwing.
                Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(file.readText())
            } else {
                loadDefault()
            }
        } catch (e: Exception) {
            loadDefault()
        }
    }

    /**
     * Each overload fills exactly one of PrimitiveData's three positional slots, chosen by type,
     * and leaves the others null; e.g. primitive(50) gives PrimitiveData(50, null, null).
     */
    private fun primitive(value: Boolean) = PrimitiveData(null, null, value)
    private fun primitive(value: Int) = PrimitiveData(value, null, null)
    private fun primitive(value: String) = PrimitiveData(null, value, null)

    /**
     * Builds new mutable maps on every call, so editing a returned Settings leaves later defaults
     * unchanged. Number-like values such as speedUp "1" and fontScale "0.75" go through the String
     * overload.
     */
    fun loadDefault(): Settings {
        return Settings(
            app = mutableMapOf(
                "cheats" to primitive(true),
                "defFolder" to primitive(Environment.getExternalStorageDirectory().absolutePath),
                "followsystemtheme" to primitive(false),
                "language" to primitive("en"),
                "scopedstorage" to primitive(false),
                "lockscreen" to primitive(false),
                "experimental" to primitive(false),
                "contentFilter" to primitive(false)
            ),
            // Default key bindings, given as Android key codes
            gamepad = mutableMapOf(
                "xKeyCode" to primitive(KeyEvent.KEYCODE_Z),
                "yKeyCode" to primitive(KeyEvent.KEYCODE_CTRL_LEFT),
                "zKeyCode" to primitive(KeyEvent.KEYCODE_Q),
                "aKeyCode" to primitive(KeyEvent.KEYCODE_X),
                "bKeyCode" to primitive(KeyEvent.KEYCODE_SHIFT_LEFT),
                "cKeyCode" to primitive(KeyEvent.KEYCODE_R),
                "lKeyCode" to primitive(KeyEvent.KEYCODE_ENTER),
                "rKeyCode" to primitive(KeyEvent.KEYCODE_ESCAPE),
                "clKeyCode" to primitive(KeyEvent.KEYCODE_F2),
                "crKeyCode" to primitive(KeyEvent.KEYCODE_F8),
                "xKeyCode1" to primitive(KeyEvent.KEYCODE_D),
                "yKeyCode1" to primitive(KeyEvent.KEYCODE_C),
                "zKeyCode1" to primitive(KeyEvent.KEYCODE_V),
                "aKeyCode1" to primitive(KeyEvent.KEYCODE_W),
                "bKeyCode1" to primitive(KeyEvent.KEYCODE_A),
                "cKeyCode1" to primitive(KeyEvent.KEYCODE_S),
                "lKeyCode1" to primitive(KeyEvent.KEYCODE_ENTER),
                "rKeyCode1" to primitive(KeyEvent.KEYCODE_ESCAPE),
                "clKeyCode1" to primitive(KeyEvent.KEYCODE_F2),
                "crKeyCode1" to primitive(KeyEvent.KEYCODE_F8),
                "btnOpacity" to primitive(50),
                "btnScale" to primitive(100)
            ),
            essentials = mutableMapOf(
                "pokefix" to primitive(true),
                "inorifix" to primitive(true),
                "pokeinput" to primitive(false),
                "disableautotiles" to primitive(true),
            ),
            ruffle = mutableMapOf(
                "backend" to primitive("opengl"),
                "quality" to primitive("high"),
                "scaleMode" to primitive("showall"),
                "letterbox" to primitive("on"),
                "loadBehavior" to primitive("streaming"),
            ),
            rpg = mutableMapOf(
                "cheats" to primitive(true),
                "useRuby18" to primitive(true),
                "copyText" to primitive(false),
                "debug" to primitive(false),
                "smoothScaling" to primitive(true),
                "vsync" to primitive(false),
                "frameSkip" to primitive(false),
                "solidFonts" to primitive(false),
                "pathCache" to primitive(false),
                "prebuiltPathCache" to primitive(true),
                "customFont" to primitive(""),
                "windowSize" to primitive("640x480"),
                "speedUp" to primitive("1"),
                "fontScale" to primitive("0.75"),
                "usePIXI6" to primitive(false),
            ),
            renpy = mutableMapOf(
                "cheats" to primitive(true),
                "renpy_autosave" to primitive(false),
                "renpy_hw_video" to primitive(true),
                "renpy_phonesmallvariant" to primitive(false),
            ),
            html = mutableMapOf(
                "uselocalsaves" to primitive(true),
                "webgl" to primitive(true),
                "useServer" to primitive(false),
                "desktopMode" to primitive(false),
            ),
            others = mutableMapOf(),
        )
    }

    /**
     * With no game this writes to the configuration directory. For a game it writes into the
     * game's own folder when that is on external storage or on Android 11 (R) and above. Otherwise
     * it writes to JoiPLay/games/<id> under the external storage root, which load(game) checks
     * second.
     * Each settings choice saves on its own background thread, so writes take turns: two at once
     * would leave a file that no longer parses.
     */
    @Synchronized
    fun save(settings: Settings, game: Game? = null) {
        // Kotlin's or does not short-circuit, so isExternalStoragePath runs even on R and above.
        // For example, a game in non-external storage on Android 10 saves under external
        // JoiPLay/games/<id>.
        val folder =
            if (game != null) if (FileUtils.isExternalStoragePath(game.folder) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) game.folder else Environment.getExternalStorageDirectory().absolutePath + "/JoiPLay/games/${game.id}" else JoiPlay.configurationDir.absolutePath
        val file = File(folder + getRelativePath())

        try {
            // The result of mkdirs is ignored; if the folder still cannot be made, writeText
            // throws and the catch handles it.
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }

            file.writeText(Json.encodeToString(settings))
        } catch (e: Exception) {
            // Write failures are only printed, so save returns normally even when nothing was
            // written.
            e.printStackTrace()
        }
    }

    /**
     * Checks the game's own folder first and the external JoiPLay/games/<id> copy second, which
     * covers both places save can write.
     */
    fun load(game: Game): Settings? {
        val file = File(game.folder + getRelativePath())
        val externalFile =
            File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPLay/games/${game.id}" + getRelativePath())

        return try {
            // If this file exists but fails to parse, the catch returns null without trying the
            // external copy.
            if (file.exists()) {
                Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(file.readText())
            } else if (externalFile.exists()) {
                Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(externalFile.readText())
            } else {
                // Null therefore means either that no file exists or that the chosen file could
                // not be read or decoded.
                return null
            }
        } catch (e: Exception) {
            null
        }
    }
}
