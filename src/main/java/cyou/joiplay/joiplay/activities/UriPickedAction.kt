/*
 * Callback for a picked document Uri that copies the document into the file manager's current
 * folder. It shows a progress dialog, copies on an IO coroutine through the activity's JoiFile,
 * and then returns to the UI thread with runOnUiThread to refresh the list or report the failure.
 * A name that would land outside the folder is refused before any copy starts.
 */
package cyou.joiplay.joiplay.activities

import android.net.Uri
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import androidx.documentfile.provider.DocumentFile
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.adapters.FileManagerRunnable
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UriPickedAction(private val activity: FileManagerActivity) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        Log.d("FileManager", "Got " + uri)
        // Not cancelable, so it stays open until dismissAndRefresh or showFailureDialog closes it.
        val dialog = MaterialDialog(activity)
            .cancelable(false)
            .customView(R.layout.dialog_progress)
        val progressBar = dialog.getCustomView()
            .findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
        dialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText).text =
            activity.resources.getString(R.string.copying_file)
        dialog.show()
        // A failed copy closes the progress dialog and shows the failure.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ ->
            activity.runOnUiThread { showFailureDialog(dialog, activity) }
        }) {
            // If fromSingleUri yields null, !! throws, and the exception handler above shows the
            // failure dialog.
            val document = DocumentFile.fromSingleUri(activity, uri)!!
            val basePath = activity.adapter?.currentDir?.absolutePath
            val file = File(
                basePath + "/" + document.name
            )
            // For example, folder /d/g and name ../x resolve to /d/x, which fails this check, so
            // nothing is copied.
            if (!isInsideDir(File(basePath.toString()), file)) {
                activity.runOnUiThread {
                    showFailureDialog(dialog, activity)
                }
                return@launch
            }
            activity.joiFile.copy(document, file)
            activity.runOnUiThread {
                dismissAndRefresh(dialog, activity)
            }
        }
    }

    /**
     * The appended separator keeps a sibling such as /d/game2 from matching the base /d/game.
     */
    private fun isInsideDir(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * Runs on the UI thread and refreshes the list with argument 0 before closing the progress
     * dialog.
     */
    private fun dismissAndRefresh(dialog: MaterialDialog, activity: FileManagerActivity) {
        activity.adapter?.let { FileManagerRunnable(it, 0).run() }
        dialog.dismiss()
    }

    /**
     * The progress dialog is closed first so that only the failure message remains on screen.
     */
    private fun showFailureDialog(dialog: MaterialDialog, activity: FileManagerActivity) {
        dialog.dismiss()
        val builder = MaterialDialog(activity)
        builder.message(R.string.operation_is_failed)
        builder.positiveButton(
            R.string.ok,
            click = {
                it.dismiss()
            }
        )

        builder.show()
    }
}
