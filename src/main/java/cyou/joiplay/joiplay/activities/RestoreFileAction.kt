/*
 * Dialog callback that, for a regular file, shows the progress dialog and extracts the backup into
 * the cache's backup folder on an IO coroutine. Failures go to RestoreErrorHandler; on completion,
 * successful or not, RestoreCompletion receives the dialog and target folder.
 */
package cyou.joiplay.joiplay.activities

import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RestoreFileAction(
    private val progText: TextView,
    private val activity: MainActivity,
    private val progDialog: MaterialDialog,
    private val zPass: CharArray
) : Function2<MaterialDialog, File, Unit> {
    override fun invoke(materialDialog: MaterialDialog, file: File) {
        // Anything that is not a regular file, such as a directory, does nothing.
        if (file.isFile) {
            progText.text = activity.translatedActivity.getString(R.string.restoring)
            progDialog.show()
            val targetFolder = File("${activity.cacheDir.absolutePath}${File.separator}backup")
            val exceptionHandler = RestoreErrorHandler(activity)
            CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
                extractBackup(file, zPass, targetFolder, activity)
            }
                .invokeOnCompletion(RestoreCompletion(progDialog, targetFolder, activity))
        }
    }
}
