/*
 * Turns the JSON settings handed to a player into fields of LaunchSettings, TyranoConfiguration
 * and HtmlConfiguration. Each load method reads one key at a time and passes the field's current
 * value as the default, so a missing key leaves the field as it was. The settings methods return
 * without any change when the JSON is null or blank. The configuration-file methods overlay
 * whatever is already set, so calling them after the settings methods lets the game's own file
 * win.
 */
package config

import android.view.KeyEvent
import cyou.joiplay.commons.models.PrimitiveData
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.utilities.getBoolean
import cyou.joiplay.joiplay.utilities.getInt
import kotlinx.serialization.json.Json
import org.json.JSONObject
import settings.LaunchSettings
import tyrano.TyranoConfiguration
import java.io.File

/**
 * Fills the player configurations from the `settings` extra (a Settings object as JSON) and from a
 * game's configuration.json (a flat JSON object whose keys override the settings of that game).
 */
object ConfigLoader {
    /**
     * Unknown keys are skipped, so settings carrying extra fields still decode; text that is not
     * valid JSON still makes decodeFromString throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null, empty or whitespace-only input gives null instead of an exception, and every load
     * method treats that as nothing to apply.
     */
    fun parseSettings(settingsJson: String?): Settings? =
        settingsJson?.takeIf { it.isNotBlank() }?.let { json.decodeFromString(Settings.serializer(), it) }

    /**
     * Only names already present in keyCodes are looked up, each under "<name>KeyCode": the entry
     * "a" reads gamepad["aKeyCode"]. An absent or unreadable value keeps the old code.
     */
    fun loadLaunchSettings(launchSettings: LaunchSettings, settingsJson: String?) {
        // With no settings, or settings without a gamepad section, nothing changes.
        val gamepad = parseSettings(settingsJson)?.gamepad ?: return
        // Iterates a copied list of the names, so the writes inside the loop work against a fixed
        // list.
        launchSettings.keyCodes.keys.toList().forEach { name ->
            keyCodeOf(gamepad["${name}KeyCode"])?.let { launchSettings.keyCodes[name] = it }
        }
        // Both values are percentages used by JoiPad: opacity becomes the pad's alpha (opacity /
        // 100), and scale sizes the action buttons.
        launchSettings.btnOpacity = gamepad.getInt("btnOpacity", launchSettings.btnOpacity)
        launchSettings.btnScale = gamepad.getInt("btnScale", launchSettings.btnScale)
        launchSettings.diagonalMovement = gamepad.getBoolean("diagonalMovement", launchSettings.diagonalMovement)
        launchSettings.hideGamepad = gamepad.getBoolean("hideGamepad", launchSettings.hideGamepad)
    }

    /** A key code is saved as a number or as its name ("KEYCODE_X"). */
    private fun keyCodeOf(data: PrimitiveData?): Int? =
        data?.intValue ?: data?.stringValue?.let { KeyEvent.keyCodeFromString(it) }?.takeIf { it != KeyEvent.KEYCODE_UNKNOWN }

    /**
     * cheats and screenTimeout come from the app section, allowExternalModules from the html
     * section; the rpg section is not read here.
     */
    fun loadTyranoConfiguration(configuration: TyranoConfiguration, settingsJson: String?) {
        val settings = parseSettings(settingsJson) ?: return
        configuration.cheats = settings.app.getBoolean("cheats", configuration.cheats)
        configuration.screenTimeout = settings.app.getInt("screenTimeout", configuration.screenTimeout)
        configuration.allowExternalModules = settings.html.getBoolean("allowExternalModules", configuration.allowExternalModules)
    }

    /**
     * Overlays values already set by loadTyranoConfiguration. A missing key, or a value
     * optBoolean/optInt cannot read as the right type, keeps the current value. Text that is not a
     * JSON object makes the JSONObject constructor throw.
     */
    fun loadConfigurationFile(configuration: TyranoConfiguration, file: File) {
        val values = JSONObject(file.readText())
        configuration.cheats = values.optBoolean("cheats", configuration.cheats)
        configuration.screenTimeout = values.optInt("screenTimeout", configuration.screenTimeout)
        configuration.allowExternalModules = values.optBoolean("allowExternalModules", configuration.allowExternalModules)
    }

    /**
     * Reads three sections: app (cheats, screenTimeout), html (browser options, where the key
     * allowExternalModules fills externalModules) and rpg (player options). transpileEnabled is
     * never taken from settings, only from configuration.json.
     */
    fun loadHtmlSettings(configuration: HtmlConfiguration, settingsJson: String?) {
        val settings = parseSettings(settingsJson) ?: return
        configuration.apply {
            cheats = settings.app.getBoolean("cheats", cheats)
            screenTimeout = settings.app.getInt("screenTimeout", screenTimeout)
            uselocalsaves = settings.html.getBoolean("uselocalsaves", uselocalsaves)
            webgl = settings.html.getBoolean("webgl", webgl)
            useServer = settings.html.getBoolean("useServer", useServer)
            desktopMode = settings.html.getBoolean("desktopMode", desktopMode)
            externalModules = settings.html.getBoolean("allowExternalModules", externalModules)
            debug = settings.rpg.getBoolean("debug", debug)
            copyText = settings.rpg.getBoolean("copyText", copyText)
            updateCoreScript = settings.rpg.getBoolean("updateCoreScript", updateCoreScript)
            downscaleBitmaps = settings.rpg.getBoolean("downscaleBitmaps", downscaleBitmaps)
            usePIXI6 = settings.rpg.getBoolean("usePIXI6", usePIXI6)
        }
    }

    /**
     * The same overlay as the Tyrano overload, covering every HtmlConfiguration field, including
     * transpileEnabled.
     */
    fun loadConfigurationFile(configuration: HtmlConfiguration, file: File) {
        val values = JSONObject(file.readText())
        configuration.apply {
            cheats = values.optBoolean("cheats", cheats)
            screenTimeout = values.optInt("screenTimeout", screenTimeout)
            uselocalsaves = values.optBoolean("uselocalsaves", uselocalsaves)
            webgl = values.optBoolean("webgl", webgl)
            useServer = values.optBoolean("useServer", useServer)
            desktopMode = values.optBoolean("desktopMode", desktopMode)
            externalModules = values.optBoolean("allowExternalModules", externalModules)
            debug = values.optBoolean("debug", debug)
            copyText = values.optBoolean("copyText", copyText)
            updateCoreScript = values.optBoolean("updateCoreScript", updateCoreScript)
            downscaleBitmaps = values.optBoolean("downscaleBitmaps", downscaleBitmaps)
            transpileEnabled = values.optBoolean("transpileEnabled", transpileEnabled)
            usePIXI6 = values.optBoolean("usePIXI6", usePIXI6)
        }
    }
}
