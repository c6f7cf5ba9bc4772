/*
 * A Runnable that shows one of two MainActivity dialogs, chosen by type; it does not switch
 * threads, so it runs on whichever thread calls it.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.activities.RestoreCompletion.Companion.showRestoreFailure

class MainActivityDialogRunnable(private val mainActivity: MainActivity, private val type: Int) : Runnable {
    override fun run() {
		// Type 0 reports a failed restore; every other value shows the manage-storage dialog.
		if (type == 0) {
			showRestoreFailure(mainActivity)
		} else {
			mainActivity.showManageStoragePermissionDialog()
		}
    }
}
