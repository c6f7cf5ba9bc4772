/*
 * Runs one of two UI jobs chosen by caseIndex. Case 0 dismisses a dialog held in a shared
 * reference, while any other value copies stored settings onto a settings fragment's switches. In
 * the second job each switch is read by key from its own section of Settings (app, html, renpy,
 * rpg, essentials, gamepad). Its fallback is either a fixed value, a computed one or one of the
 * fragment's default fields. The meaning of target and data depends entirely on caseIndex, so the
 * caller must pair them to match.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import utils.AppConfigUtils
import cyou.joiplay.commons.models.Settings
import kotlin.jvm.internal.Ref

/**
 * For caseIndex 0, target must be a Ref.ObjectRef and data is ignored. For any other value, target
 * must be a SettingsFragment and data a Settings.
 */
class SettingsSwitchUpdater(
    private val target: Any?,
    private val caseIndex: Int,
    private val data: Any?
) : Runnable {
    /**
     * The non-zero branch changes views, so run must execute on the main thread.
     */
    override fun run() {
        when (caseIndex) {
            // A target that is not a Ref.ObjectRef throws ClassCastException, but a null or
            // non-dialog element is skipped silently through the safe cast.
            0 -> {
                ((this.target as Ref.ObjectRef<*>).element as? MaterialDialog)?.dismiss()
                return
            }
            else -> {
                // Refreshes every settings switch from the stored settings
                val fragment = this.target as SettingsFragment
                // Both casts here are hard casts, so a wrong target or data type throws before any
                // switch is changed.
                val settings = this.data as Settings

                fragment.cheatsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.app, "cheats", fragment.defaultCheats)
                )
                fragment.lockSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.app, "lockscreen", false)
                )
                // The fallback comes from a fixed string that contains no "-beta", so it evaluates
                // to false.
                fragment.experimentalSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.app, "experimental", "1.20.023-patreon".contains("-beta")
                    )
                )
                fragment.contentFilterSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.app, "contentFilter", false)
                )
                // Unlike the rest, this writes a plain fragment field rather than a switch, and it
                // passes the field's present value as its own fallback.
                fragment.currentFolder = AppConfigUtils.getString(
                    settings.app, "defFolder", fragment.currentFolder
                )
                // Keys from here through externalModuleSwitch come from the html section. This is
                // the only switch whose fixed fallback is true.
                fragment.localSaveSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.html, "uselocalsaves", true)
                )
                fragment.webglSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.html, "webgl", fragment.defaultWebGL)
                )
                fragment.useServerSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.html, "useServer", false)
                )
                fragment.desktopModeSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.html, "desktopMode", false)
                )
                fragment.externalModuleSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.html, "allowExternalModules", false)
                )
                // The keys below, through recompileScriptsSwitch, are read from the renpy section.
                // For the inverted flag further down, a stored renpy_dont_use_gl2 of true leaves
                // its switch unchecked, and a stored false checks it.
                fragment.autosaveSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_autosave", false)
                )
                fragment.hwVideoSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_hw_video", false)
                )
                fragment.phoneSmallVariantSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_phonesmallvariant", false)
                )
                fragment.renpyVsyncSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_vsync", false)
                )
                fragment.renpyLessMemorySwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_less_memory", false)
                )
                fragment.renpyLessUpdatesSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_less_updates", false)
                )
                // The switch shows the inverse of the stored "dont use gl2" flag
                fragment.disableModelBasedRenderingSwitch.setChecked(
                    !AppConfigUtils.getBoolean(settings.renpy, "renpy_dont_use_gl2", false)
                )
                fragment.recompileScriptsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.renpy, "renpy_recompile", false)
                )
                // From here to fastPathEnumSwitch the rpg section is read. Several fallbacks come
                // from the fragment's default fields instead of a literal.
                fragment.ruby18Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "useRuby18", fragment.defaultUseRuby18)
                )
                fragment.smoothScalingSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "smoothScaling", fragment.defaultSmoothScaling)
                )
                fragment.vsyncSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "vsync", false)
                )
                fragment.frameSkipSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "frameSkip", false)
                )
                fragment.solidFontsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "solidFonts", false)
                )
                fragment.pathCacheSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "pathCache", false)
                )
                fragment.prebuiltPathCacheSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.rpg, "prebuiltPathCache", fragment.defaultPrebuiltPathCache
                    )
                )
                fragment.enablePostloadScriptsSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.rpg, "enablePostloadScripts", fragment.defaultEnablePostloadScripts
                    )
                )
                fragment.debugSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "debug", false)
                )
                fragment.copyTextToClipboardSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "copyText", false)
                )
                fragment.updateCoreScriptSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "updateCoreScript", false)
                )
                fragment.useWebGl2Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "useWebGL2", false)
                )
                fragment.downscaleBitmapsSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "downscaleBitmaps", fragment.defaultDownscaleBitmaps)
                )
                fragment.usePixi6Switch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "usePIXI6", false)
                )
                fragment.fastPathEnumSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.rpg, "fastPathEnum", fragment.defaultFastPathEnum)
                )
                // The essentials section feeds these four switches, three of them with fallbacks
                // supplied by the fragment.
                fragment.pokefixSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.essentials, "pokefix", fragment.defaultPokefix)
                )
                fragment.inorifixSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.essentials, "inorifix", fragment.defaultInorifix)
                )
                fragment.pokeinputSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.essentials, "pokeinput", false)
                )
                fragment.disableAutotilesSwitch.setChecked(
                    AppConfigUtils.getBoolean(
                        settings.essentials, "disableautotiles", fragment.defaultDisableautotiles
                    )
                )
                // The last two switches read the gamepad section, and both fall back to false.
                fragment.diagonalMovementSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.gamepad, "diagonalMovement", false)
                )
                fragment.hideGamepadSwitch.setChecked(
                    AppConfigUtils.getBoolean(settings.gamepad, "hideGamepad", false)
                )
            }
        }
    }
}
