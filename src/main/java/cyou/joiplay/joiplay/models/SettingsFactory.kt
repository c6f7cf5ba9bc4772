package cyou.joiplay.joiplay.models

import android.os.Build
import android.os.Environment
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.utilities.FileUtils
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

@Serializable
object SettingsFactory {
    private fun getRelativePath() = "/settings.json"

    /**
     * Global settings. A missing, unreadable or unparsable file falls back to loadDefault(), so
     * this never throws. Unknown keys are ignored so files with extra fields still load.
     */
    fun load(): Settings {
        val file = File(JoiPlay.configurationDir.absolutePath + getRelativePath())

        return try {
            if (file.exists()) {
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
     * Built anew on each call, so defFolder follows the current external storage root.
     */
    fun loadDefault(): Settings {
        return Settings(
            global = mapOf(
                "cheats" to JsonPrimitive(true),
                "defFolder" to JsonPrimitive(Environment.getExternalStorageDirectory().absolutePath),
                "followsystemtheme" to JsonPrimitive(false),
                "language" to JsonPrimitive("en"),
                "scopedstorage" to JsonPrimitive(false),
                "lockscreen" to JsonPrimitive(false),
                "experimental" to JsonPrimitive(false),
                "contentFilter" to JsonPrimitive(false)
            ),
            // Default key bindings, given as Android key codes
            controlsConfig = mapOf(
                "xKeyCode" to JsonPrimitive(54),
                "yKeyCode" to JsonPrimitive(113),
                "zKeyCode" to JsonPrimitive(45),
                "aKeyCode" to JsonPrimitive(52),
                "bKeyCode" to JsonPrimitive(59),
                "cKeyCode" to JsonPrimitive(46),
                "lKeyCode" to JsonPrimitive(66),
                "rKeyCode" to JsonPrimitive(111),
                "clKeyCode" to JsonPrimitive(132),
                "crKeyCode" to JsonPrimitive(138),
                "xKeyCode1" to JsonPrimitive(32),
                "yKeyCode1" to JsonPrimitive(31),
                "zKeyCode1" to JsonPrimitive(50),
                "aKeyCode1" to JsonPrimitive(51),
                "bKeyCode1" to JsonPrimitive(29),
                "cKeyCode1" to JsonPrimitive(47),
                "lKeyCode1" to JsonPrimitive(66),
                "rKeyCode1" to JsonPrimitive(111),
                "clKeyCode1" to JsonPrimitive(132),
                "crKeyCode1" to JsonPrimitive(138),
                "btnOpacity" to JsonPrimitive(50),
                "btnScale" to JsonPrimitive(100)
            ),
            rpgm2k3 = mapOf(
                "pokefix" to JsonPrimitive(true),
                "inorifix" to JsonPrimitive(true),
                "pokeinput" to JsonPrimitive(false),
                "disableautotiles" to JsonPrimitive(true),
            ),
            rpgm2k3e = mapOf(
                "backend" to JsonPrimitive("opengl"),
                "quality" to JsonPrimitive("high"),
                "scaleMode" to JsonPrimitive("showall"),
                "letterbox" to JsonPrimitive("on"),
                "loadBehavior" to JsonPrimitive("streaming"),
            ),
            rpgmVX = mapOf(
                "cheats" to JsonPrimitive(true),
                "useRuby18" to JsonPrimitive(true),
                "copyText" to JsonPrimitive(false),
                "debug" to JsonPrimitive(false),
                "smoothScaling" to JsonPrimitive(true),
                "vsync" to JsonPrimitive(false),
                "frameSkip" to JsonPrimitive(false),
                "solidFonts" to JsonPrimitive(false),
                "pathCache" to JsonPrimitive(false),
                "prebuiltPathCache" to JsonPrimitive(true),
                "customFont" to JsonPrimitive(""),
                "windowSize" to JsonPrimitive("640x480"),
                "speedUp" to JsonPrimitive("1"),
                "fontScale" to JsonPrimitive("0.75"),
                "usePIXI6" to JsonPrimitive(false),
            ),
            rpgmXP = mapOf(
                "cheats" to JsonPrimitive(true),
                "renpy_autosave" to JsonPrimitive(false),
                "renpy_hw_video" to JsonPrimitive(true),
                "renpy_phonesmallvariant" to JsonPrimitive(false),
            ),
            rgss = mapOf(
                "uselocalsaves" to JsonPrimitive(true),
                "webgl" to JsonPrimitive(true),
                "useServer" to JsonPrimitive(false),
                "desktopMode" to JsonPrimitive(false),
            ),
            readerSettings = mutableMapOf(),
        )
    }

    /**
     * With no game this writes to the configuration directory. For a game it writes into the
     * game's own folder when that is on external storage or on Android 11 (R) and above. Otherwise
     * it writes to JoiPLay/games/<id> under the external storage root, which load(game) checks
     * second.
     */
    fun save(settings: Settings, game: Game? = null) {
        val folder =
            if (game != null) if (FileUtils.isExternalStoragePath(game.folder) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) game.folder else Environment.getExternalStorageDirectory().absolutePath + "/JoiPLay/games/${game.id}" else JoiPlay.configurationDir.absolutePath
        val file = File(folder + getRelativePath())

        try {
            // Missing parent directories are created first so writing to a new per-game folder
            // does not fail.
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }

            file.writeText(Json.encodeToString(settings))
        } catch (e: Exception) {
            // Failures are only logged, so callers get no sign that the write did not happen.
            e.printStackTrace()
        }
    }

    /**
     * The game folder copy wins when both files exist. Returns null rather than defaults when
     * neither exists or parsing fails, so callers choose the fallback.
     */
    fun load(game: Game): Settings? {
        val file = File(game.folder + getRelativePath())
        val externalFile =
            File(Environment.getExternalStorageDirectory().absolutePath + "/JoiPLay/games/${game.id}" + getRelativePath())

        return try {
            if (file.exists()) {
                Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(file.readText())
            } else if (externalFile.exists()) {
                Json {
                    ignoreUnknownKeys = true
                }.decodeFromString(externalFile.readText())
            } else {
                return null
            }
        } catch (e: Exception) {
            null
        }
    }
}
