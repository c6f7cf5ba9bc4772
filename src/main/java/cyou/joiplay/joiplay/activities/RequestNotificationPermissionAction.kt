/*
 * Dialog callback requesting POST_NOTIFICATIONS through the activity's permission launcher, whose
 * registered callback receives the result.
 */
package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog

class RequestNotificationPermissionAction(private val activity: MainActivity) :
    (MaterialDialog) -> Unit {
    override fun invoke(materialDialog: MaterialDialog) {
        activity.permissionLauncher.launch(arrayOf("android.permission.POST_NOTIFICATIONS"))
    }
}
