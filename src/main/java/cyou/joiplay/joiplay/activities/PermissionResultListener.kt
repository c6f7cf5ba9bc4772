/*
 * Records a refused permission request: when not granted, it sets hideNotificationPermissionDialog
 * to true in the app settings and saves them; a grant changes nothing.
 */
package cyou.joiplay.joiplay.activities

import androidx.activity.result.ActivityResultCallback
import cyou.joiplay.joiplay.models.SettingsFactory
import utils.AppConfigUtils

class PermissionResultListener(private val mainActivity: MainActivity) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(isGranted: Boolean) {
        if (!isGranted) {
            val settings = mainActivity.settings

            settings.app.put("hideNotificationPermissionDialog", AppConfigUtils.primitiveOfBoolean(true))

            SettingsFactory.save(settings)
        }
    }
}
