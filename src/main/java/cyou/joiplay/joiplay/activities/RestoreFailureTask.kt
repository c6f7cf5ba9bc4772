/*
 * Runnable that shows the restore failure dialog, the same one
 * RestoreCompletion.showRestoreFailure builds, for posting to the UI thread.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog

class RestoreFailureTask(private val mainActivity: MainActivity):Runnable {
    override fun run() {
        val restoreFailureDialog = MaterialDialog(mainActivity.translatedActivity)
        restoreFailureDialog.title(R.string.restore)
        restoreFailureDialog.message(R.string.restore_failure)
        restoreFailureDialog.show()
    }
}
