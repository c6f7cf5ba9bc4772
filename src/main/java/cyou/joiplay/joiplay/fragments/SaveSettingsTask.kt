/*
 * Copies the settings screen's chosen folder and switch states into a Settings object, section by
 * section, then saves it either as the global settings or as the given game's settings. With a
 * game it fills the object held in the fragment's shared reference; without one it fills
 * JoiPlay.settings. After the save it shows a confirmation on the main dispatcher, using the
 * fragment's context and its activity's window. One try wraps every step, so a failure is logged
 * and is not thrown to the caller.
 */
package cyou.joiplay.joiplay.fragments

import android.util.Log
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.activities.MainActivity
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.LauncherUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSettingsTask(
    game: Game?,
    fragment: SettingsFragment,
) {
    // An exception during the puts happens before anything is saved, though with no game the
    // global object may already hold some of the new values. An exception after the save leaves
    // the save done and only skips the message.
    try {
        // With no game, the puts below change the object JoiPlay.settings points at before
        // anything is saved. A game's settings are the ones the screen shows (its own, or a fresh
        // copy of the stored global settings), so the global object is left as it is and the
        // choices already saved for the game stay.
        val settings: Settings =
            (game?.let {
                fragment.settingsRef.element
            } ?: (JoiPlay.settings))

        // defFolder stores the fragment's currentFolder as a string, and every other key below
        // stores a boolean taken from one switch.
        settings.app.put("defFolder", AppConfigUtils.primitiveOfString(fragment.currentFolder))
        // The one cheats switch is written to three sections, app here and renpy and rpg below, so
        // after a save all three hold the same value.
        settings.app.put("cheats", AppConfigUtils.primitiveOfBoolean(fragment.cheatsSwitch.isChecked))
        settings.app.put("lockscreen", AppConfigUtils.primitiveOfBoolean(fragment.lockSwitch.isChecked))
        settings.app.put(
            "experimental", AppConfigUtils.primitiveOfBoolean(fragment.experimentalSwitch.isChecked)
        )
        settings.app.put(
            "contentFilter", AppConfigUtils.primitiveOfBoolean(fragment.contentFilterSwitch.isChecked)
        )

        settings.gamepad.put(
            "diagonalMovement", AppConfigUtils.primitiveOfBoolean(fragment.diagonalMovementSwitch.isChecked)
        )
        settings.gamepad.put(
            "hideGamepad", AppConfigUtils.primitiveOfBoolean(fragment.hideGamepadSwitch.isChecked)
        )

        settings.renpy.put("cheats", AppConfigUtils.primitiveOfBoolean(fragment.cheatsSwitch.isChecked))

        settings.renpy.put(
            "renpy_autosave", AppConfigUtils.primitiveOfBoolean(fragment.autosaveSwitch.isChecked)
        )

        settings.renpy.put("renpy_hw_video", AppConfigUtils.primitiveOfBoolean(fragment.hwVideoSwitch.isChecked))
        settings.renpy.put(
            "renpy_phonesmallvariant",
            AppConfigUtils.primitiveOfBoolean(fragment.phoneSmallVariantSwitch.isChecked)
        )
        // renpy_vsync comes from its own switch, separate from the switch behind the rpg section's
        // vsync below.
        settings.renpy.put("renpy_vsync", AppConfigUtils.primitiveOfBoolean(fragment.renpyVsyncSwitch.isChecked))

        settings.renpy.put(
            "renpy_less_memory", AppConfigUtils.primitiveOfBoolean(fragment.renpyLessMemorySwitch.isChecked)
        )
        settings.renpy.put(
            "renpy_less_updates", AppConfigUtils.primitiveOfBoolean(fragment.renpyLessUpdatesSwitch.isChecked)
        )
        // The value is stored inverted: a checked switch saves renpy_dont_use_gl2 as false, and an
        // unchecked one saves it as true.
        settings.renpy.put(
            "renpy_dont_use_gl2",
            AppConfigUtils.primitiveOfBoolean(!fragment.disableModelBasedRenderingSwitch.isChecked)
        )
        settings.renpy.put(
            "renpy_recompile", AppConfigUtils.primitiveOfBoolean(fragment.recompileScriptsSwitch.isChecked)
        )

        settings.html.put("uselocalsaves", AppConfigUtils.primitiveOfBoolean(fragment.localSaveSwitch.isChecked))
        settings.html.put("webgl", AppConfigUtils.primitiveOfBoolean(fragment.webglSwitch.isChecked))
        settings.html.put("useServer", AppConfigUtils.primitiveOfBoolean(fragment.useServerSwitch.isChecked))
        settings.html.put("desktopMode", AppConfigUtils.primitiveOfBoolean(fragment.desktopModeSwitch.isChecked))
        settings.html.put(
            "allowExternalModules", AppConfigUtils.primitiveOfBoolean(fragment.externalModuleSwitch.isChecked)
        )

        settings.rpg.put("debug", AppConfigUtils.primitiveOfBoolean(fragment.debugSwitch.isChecked))
        settings.rpg.put("smoothScaling", AppConfigUtils.primitiveOfBoolean(fragment.smoothScalingSwitch.isChecked))
        settings.rpg.put("vsync", AppConfigUtils.primitiveOfBoolean(fragment.vsyncSwitch.isChecked))
        settings.rpg.put("frameSkip", AppConfigUtils.primitiveOfBoolean(fragment.frameSkipSwitch.isChecked))
        settings.rpg.put("solidFonts", AppConfigUtils.primitiveOfBoolean(fragment.solidFontsSwitch.isChecked))
        settings.rpg.put("pathCache", AppConfigUtils.primitiveOfBoolean(fragment.pathCacheSwitch.isChecked))
        settings.rpg.put(
            "prebuiltPathCache", AppConfigUtils.primitiveOfBoolean(fragment.prebuiltPathCacheSwitch.isChecked)
        )
        settings.rpg.put(
            "enablePostloadScripts",
            AppConfigUtils.primitiveOfBoolean(fragment.enablePostloadScriptsSwitch.isChecked)
        )
        settings.rpg.put("useRuby18", AppConfigUtils.primitiveOfBoolean(fragment.ruby18Switch.isChecked))
        settings.rpg.put(
            "copyText", AppConfigUtils.primitiveOfBoolean(fragment.copyTextToClipboardSwitch.isChecked)
        )
        settings.rpg.put("cheats", AppConfigUtils.primitiveOfBoolean(fragment.cheatsSwitch.isChecked))
        settings.rpg.put(
            "updateCoreScript", AppConfigUtils.primitiveOfBoolean(fragment.updateCoreScriptSwitch.isChecked)
        )
        settings.rpg.put("useWebGL2", AppConfigUtils.primitiveOfBoolean(fragment.useWebGl2Switch.isChecked))
        settings.rpg.put(
            "downscaleBitmaps", AppConfigUtils.primitiveOfBoolean(fragment.downscaleBitmapsSwitch.isChecked)
        )
        settings.rpg.put("usePIXI6", AppConfigUtils.primitiveOfBoolean(fragment.usePixi6Switch.isChecked))
        settings.rpg.put("fastPathEnum", AppConfigUtils.primitiveOfBoolean(fragment.fastPathEnumSwitch.isChecked))

        settings.essentials.put("pokefix", AppConfigUtils.primitiveOfBoolean(fragment.pokefixSwitch.isChecked))
        settings.essentials.put("inorifix", AppConfigUtils.primitiveOfBoolean(fragment.inorifixSwitch.isChecked))
        settings.essentials.put("pokeinput", AppConfigUtils.primitiveOfBoolean(fragment.pokeinputSwitch.isChecked))
        settings.essentials.put(
            "disableautotiles", AppConfigUtils.primitiveOfBoolean(fragment.disableAutotilesSwitch.isChecked)
        )

        // Only the global path assigns JoiPlay.settings. Here settings is already the object read
        // from it, so the same object is handed back before it is written out.
        if (game == null) {
            JoiPlay.settings = settings
            SettingsFactory.save(settings)
        } else {
            // This branch neither assigns JoiPlay.settings nor calls the global save.
            SettingsFactory.save(settings, game)
        }

        // Showing the message touches views, so this step switches to the main dispatcher, and the
        // function suspends until it returns.
        withContext(Dispatchers.Main) {
            // requireContext and requireActivity throw if the fragment is no longer attached, and
            // the cast throws if the host is not a MainActivity. Any of these lands in the catch
            // below, after the settings are already saved.
            val context = fragment.requireContext()
            val decorView = (fragment.requireActivity() as MainActivity).window.decorView
            LauncherUtils.showMessage(
                context, decorView, R.string.settings_saved
            )
        }
    } catch (e: Exception) {
        // The stack trace is only logged and not rethrown, so the caller gets no sign that the
        // save or the message failed.
        LogUtils.logError("Launcher : " + Log.getStackTraceString(e))
    }
}
