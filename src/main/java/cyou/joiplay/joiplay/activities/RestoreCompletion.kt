/*
 * Completion handler for the restore job. It closes the progress dialog, deletes the temporary
 * folder the backup was unpacked into, and shows a result dialog on the UI thread. Unlike the
 * backup path, it logs the failure itself and shows the failure dialog.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import java.io.File

class RestoreCompletion(private val progDialog: MaterialDialog, private val bd: File, private val mainActivity: MainActivity):(Throwable?) -> Unit {
    /**
     * t is null after normal completion, or else the exception that ended the job.
     */
    override fun invoke(t:Throwable?) {
        progDialog.dismiss()

        try {
            // Cleanup errors are only logged, so they do not replace the restore's own result
            // dialog.
            if (bd.exists()) {
                FileUtils.deleteDirectory(bd)
            }
        } catch (e:Exception) {
            LogUtils.logError(Log.getStackTraceString(e))
        }
        if (t == null) {
            mainActivity.runOnUiThread {
                showRestoreSuccess(mainActivity)
            }
        } else {
            LogUtils.logError(Log.getStackTraceString(t))
            mainActivity.runOnUiThread {
                showRestoreFailure(mainActivity)
            }
        }
    }

    companion object {
        fun showRestoreFailure(mainActivity: MainActivity) {
            val restoreFailureDialog = MaterialDialog(mainActivity.translatedActivity)
            restoreFailureDialog.title(R.string.restore)
            restoreFailureDialog.message(R.string.restore_failure)
            restoreFailureDialog.show()
        }

        fun showRestoreSuccess(mainActivity: MainActivity) {
            val restoreSuccessDialog = MaterialDialog(mainActivity.translatedActivity)
            restoreSuccessDialog.title(R.string.restore)
            restoreSuccessDialog.message(text = mainActivity.translatedActivity.getString(R.string.restore_success))
            // The dialog is not cancelable, so it closes only through its restart button, which
            // relaunches the activity over the restored data.
            restoreSuccessDialog.cancelable(false)
            restoreSuccessDialog.positiveButton(R.string.restart, click = RestartAction(restoreSuccessDialog, mainActivity))
            restoreSuccessDialog.show()
        }
    }
}
