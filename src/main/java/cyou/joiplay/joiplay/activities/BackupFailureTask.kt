package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.R
import dialogs.DialogBuilder

/**
 * Failure dialog as a Runnable, for posting from BackupErrorHandler onto the UI thread.
 */
class BackupFailureTask(private val mainActivity: MainActivity):Runnable {
    override fun run() {
        val backupFailureDialog = DialogBuilder(mainActivity.translatedActivity)
        backupFailureDialog.title(R.string.backup)
        backupFailureDialog.message(R.string.backup_failure)
        backupFailureDialog.show()
    }
}
