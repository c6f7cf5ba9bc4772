package cyou.joiplay.joiplay.fragments

import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import kotlin.jvm.internal.Ref
import kotlin.text.m_2

/**
 * One Runnable serving two unrelated jobs; caseIndex picks which one runs, and target and data are
 * cast to match that choice.
 */
class SettingsSwitchUpdater(
    private val target: Any?,
    private val caseIndex: Int,
    private val data: Any?
) : Runnable {
    override fun run() {
        // caseIndex 0 needs target to be a Ref.ObjectRef and data a LauncherFragment. Any other
        // value needs a SettingsFragment and a Settings. A mismatch throws ClassCastException.
        when (caseIndex) {
            0 -> {
                LauncherFragment.dismissExtractError(
                    this.target as Ref.ObjectRef<*>, this.data as LauncherFragment
                )
                return
            }
            else -> {
                // Refreshes every settings switch from the stored settings
                val fragment = this.target as SettingsFragment
                val settings = this.data as Settings

                // Each switch reads its key from one section of Settings: app, html, renpy, rpg,
                // essentials or gamepad. The key strings must stay identical to the ones used when
                // settings are written, or the switch shows its fallback instead. Switches with a
                // fragment.default* fallback take it from the fragment; the rest use a fixed
                // literal.
                fragment.enableCheatsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getApp(), "cheats", fragment.defaultCheats)
                )
                fragment.lockSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getApp(), "lockscreen", false)
                )
                fragment.experimentalSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.getApp(), "experimental", "1.20.023-patreon".contains("-beta")
                    )
                )
                fragment.contentFilterSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getApp(), "contentFilter", false)
                )
                // currentFolder is a plain value, not a switch. Passing its current value as the
                // fallback leaves it as it was when "defFolder" is not stored.
                fragment.currentFolder = AppConfigUtils.getString(
                    settings.getApp(), "defFolder", fragment.currentFolder
                )
                // This is the only switch whose literal fallback is true.
                fragment.localSaveSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getHtml(), "uselocalsaves", true)
                )
                fragment.webGLSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getHtml(), "webgl", fragment.defaultWebGL)
                )
                fragment.useServerSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getHtml(), "useServer", false)
                )
                fragment.desktopModeSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getHtml(), "desktopMode", false)
                )
                fragment.allowExternalModulesSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getHtml(), "allowExternalModules", false)
                )
                fragment.autosaveSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_autosave", false)
                )
                fragment.hwVideoSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_hw_video", false)
                )
                fragment.phonesmallvariantSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_phonesmallvariant", false)
                )
                fragment.renpyVSYNCSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_vsync", false)
                )
                fragment.renpyLessMemorySwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_less_memory", false)
                )
                fragment.renpyLessUpdatesSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_less_updates", false)
                )
                // The switch shows the inverse of the stored "dont use gl2" flag
                fragment.disableModelBasedRenderingSwitch.setChecked(
                    !AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_dont_use_gl2", false)
                )
                fragment.recompileScriptsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRenpy(), "renpy_recompile", false)
                )
                fragment.useRuby18Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "useRuby18", fragment.defaultUseRuby18)
                )
                fragment.smoothScalingSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "smoothScaling", fragment.defaultSmoothScaling)
                )
                fragment.vsyncSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "vsync", false)
                )
                fragment.frameSkipSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "frameSkip", false)
                )
                fragment.solidFontsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "solidFonts", false)
                )
                fragment.pathCacheSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "pathCache", false)
                )
                fragment.prebuiltPathCacheSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.getRpg(), "prebuiltPathCache", fragment.defaultPrebuiltPathCache
                    )
                )
                fragment.enablePostloadScriptsSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.getRpg(), "enablePostloadScripts", fragment.defaultEnablePostloadScripts
                    )
                )
                fragment.debugSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "debug", false)
                )
                fragment.copyTextToClipboardSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "copyText", false)
                )
                fragment.updateCoreScriptSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "updateCoreScript", false)
                )
                fragment.useWebGL2Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "useWebGL2", false)
                )
                fragment.downscaleBitmapsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "downscaleBitmaps", fragment.defaultDownscaleBitmaps)
                )
                fragment.usePIXI6Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "usePIXI6", false)
                )
                fragment.fastPathEnumSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getRpg(), "fastPathEnum", fragment.defaultFastPathEnum)
                )
                fragment.pokefixSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getEssentials(), "pokefix", fragment.defaultPokefix)
                )
                fragment.inorifixSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getEssentials(), "inorifix", fragment.defaultInorifix)
                )
                fragment.pokeinputSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getEssentials(), "pokeinput", false)
                )
                fragment.disableautotilesSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.getEssentials(), "disableautotiles", fragment.defaultDisableautotiles
                    )
                )
                fragment.diagonalMovementSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getGamepad(), "diagonalMovement", false)
                )
                fragment.hideGamepadSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.getGamepad(), "hideGamepad", false)
                )
            }
        }
    }
}
