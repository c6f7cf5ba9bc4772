/*
 * Completion handler for the backup coroutine. It closes the progress dialog and deletes the three
 * inner archives left in the backup folder. On success it shows a dialog with the backup's path.
 * The null-safe calls skip any archive that was never assigned before a failure.
 */
package cyou.joiplay.joiplay.activities

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.LogUtils
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile

class BackupCompletion(private val progDialog: MaterialDialog, private val cf: Ref.ObjectRef<ZipFile>, private val ff: Ref.ObjectRef<ZipFile>, private val eff: Ref.ObjectRef<ZipFile>, private val mainActivity: MainActivity, private val bf: Ref.ObjectRef<ZipFile>):(Throwable?) -> Unit {
    /**
     * t is null after normal completion, or else the exception that ended the job. This can run
     * off the UI thread, so dialogs go through runOnUiThread.
     */
    override fun invoke(t:Throwable?) {
        progDialog.dismiss()
        try {
            cf.element?.file?.delete()
            ff.element?.file?.delete()
            eff.element?.file?.delete()
        } catch (e:Exception) {
            LogUtils.logError(Log.getStackTraceString(e))
        }
        // A failure is logged and shown by the job's BackupErrorHandler.
        if (t == null) {
            mainActivity.runOnUiThread {
                showBackupSuccess(mainActivity, bf)
            }
        }
    }

    companion object {
        private fun showBackupSuccess(mainActivity: MainActivity, bf: Ref.ObjectRef<ZipFile>) {
            val backupSuccessDialog = MaterialDialog(mainActivity.translatedActivity)
            backupSuccessDialog.title(R.string.backup)
            backupSuccessDialog.message(
                text = mainActivity.translatedActivity.getString(
                    R.string.backup_success,
                    bf.element!!.file.absolutePath
                )
            )
            backupSuccessDialog.show()
        }

        fun showBackupFailure(mainActivity: MainActivity) {
            val backupFailureDialog = MaterialDialog(mainActivity.translatedActivity)
            backupFailureDialog.title(R.string.backup)
            backupFailureDialog.message(R.string.backup_failure)
            backupFailureDialog.show()
        }
    }
}
