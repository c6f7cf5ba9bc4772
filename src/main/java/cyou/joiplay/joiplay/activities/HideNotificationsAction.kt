/*
 * Dialog callback setting the shared settings' hideNotifications flag to true and saving it.
 */
package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.models.SettingsFactory
import utils.AppConfigUtils

object HideNotificationsAction : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        val settings: Settings = JoiPlay.settings
        // Mutates the shared JoiPlay.settings object in place before saving.
        settings.app["hideNotifications"] = AppConfigUtils.primitiveOfBoolean(true)
        SettingsFactory.save(settings)
    }
}
