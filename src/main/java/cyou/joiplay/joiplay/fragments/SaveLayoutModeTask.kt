/*
 * Saves the chosen layout mode, by name, into the app settings under "layoutMode". This runs on an
 * IO coroutine, so the caller is not blocked, and any failure is only printed.
 */
package cyou.joiplay.joiplay.fragments

import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.SettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.AppConfigUtils

internal fun LauncherFragment.saveLayoutModeTask(mode: LauncherFragment.LayoutMode) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val settings = JoiPlay.getSettings()
            settings.app["layoutMode"] = AppConfigUtils.toPrimitiveData(mode.name)
            SettingsFactory.save(settings)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
