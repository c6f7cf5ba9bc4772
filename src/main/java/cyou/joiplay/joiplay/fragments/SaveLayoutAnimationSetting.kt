/*
 * Saves the layout animation preference and then persists the settings. Any exception during the
 * write or the save is only printed.
 */
package cyou.joiplay.joiplay.fragments

import utils.AppConfigUtils
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.SettingsFactory

/**
 * Saves layout animation setting
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun saveLayoutAnimationSetting(disabled: Boolean) {
    try {
        val settings = JoiPlay.settings
        // The stored flag is the inverse of the argument, so passing true saves false.
        settings.app["layoutAnimations"] = AppConfigUtils.primitiveOfBoolean(!disabled)
        SettingsFactory.save(settings)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
