/*
 * Wraps one of four MainActivity actions in a Runnable, picked by type: 0 forwards the current
 * intent URI, 1 shows backup failure, 2 and any other value show storage permission dialogs.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.activities.BackupCompletion.Companion.showBackupFailure

class MainActivityRunnable(private val mainActivity: MainActivity, private val type: Int) : Runnable {
    override fun run() {
		when (type) {
			0 -> forwardCurrentIntentUri(mainActivity)
			1 -> showBackupFailure(mainActivity)
			2 -> {
				mainActivity.showStoragePermissionDialog()
			}
			else -> {
				mainActivity.showManageStoragePermissionDialog()
			}
		}
    }
}
