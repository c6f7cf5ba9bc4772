/*
 * Runs one of three main-screen actions by type: 0 shows restore success, 1 returns to the
 * launcher, and any other value asks for notification permission unless the user opted out.
 */
package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.activities.NavigateToLauncherAction.Companion.navigateToLauncher
import cyou.joiplay.joiplay.activities.RestoreCompletion.Companion.showRestoreSuccess
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import utils.AppConfigUtils

class NotificationDialogRunnable(private val mainActivity: MainActivity, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> showRestoreSuccess(mainActivity)
            1 -> navigateToLauncher(mainActivity)
            else -> {
                // When the hideNotifications setting is absent it defaults to false, so the dialog
                // is shown.
                if (!AppConfigUtils.getBoolean(JoiPlay.settings.app, "hideNotifications", false)) {
                    val dialog = MaterialDialog(mainActivity)
                    // Not cancelable, so the user must pick allow or don't show to dismiss it.
                    dialog.cancelable(false)
                    dialog.message(R.string.notification_permission_required)
                    dialog.positiveButton(R.string.allow, click = RequestNotificationPermissionAction(mainActivity))
                    dialog.negativeButton(R.string.dont_show, click = HideNotificationsAction)
                    dialog.show()
                }
            }
        }
    }
}
