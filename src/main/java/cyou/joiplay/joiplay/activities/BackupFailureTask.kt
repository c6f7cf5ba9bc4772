/*
 * Runnable that shows the backup failure dialog. BackupErrorHandler posts it to the UI thread,
 * where Android dialogs must be shown.
 */
package cyou.joiplay.joiplay.activities

import cyou.joiplay.joiplay.R
import com.afollestad.materialdialogs.MaterialDialog

class BackupFailureTask(private val mainActivity: MainActivity):Runnable {
    override fun run() {
        val backupFailureDialog = MaterialDialog(mainActivity.translatedActivity)
        backupFailureDialog.title(R.string.backup)
        backupFailureDialog.message(R.string.backup_failure)
        backupFailureDialog.show()
    }
}
