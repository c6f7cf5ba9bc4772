/*
 * Derives the game folder from the executable path, then starts a background job on the IO
 * dispatcher while a non-cancelable progress dialog shows. The dialog and the extracted file are
 * held in Ref.ObjectRef holders shared with ProgressDialogCoroutine, ExtractErrorHandler and
 * ProgressDialogErrorHandler, so all of them act on the same objects.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textview.MaterialTextView
import utils.AppConfigUtils
import cyou.joiplay.joiplay.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * Sets the game folder from the executable path and starts the extraction job,
 * showing a progress dialog while it runs.
 */
class IconDialogProgressListener(private val fragment: LauncherFragment, private val context: Context): (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // requireContext throws unless the fragment is attached, so nothing happens otherwise.
        if (fragment.isAdded && !fragment.isDetached) {
            val extractDialog: Ref.ObjectRef<MaterialDialog?> = Ref.ObjectRef()

            extractDialog.element = MaterialDialog(fragment.requireContext())
                .customView(R.layout.dialog_progress)

            val extractProgressTxt = extractDialog.element!!.getCustomView().findViewById<MaterialTextView>(R.id.dialogProgressText)

            // apply returns the dialog itself, so initialComplete is the same dialog that is shown
            // after the job starts.
            val initialComplete = extractDialog.element!!.apply {
                fragment.intentGameEntry = null
                cancelable(false)

                extractProgressTxt.setText(R.string.extracting)
            }

            val executablePath = fragment.gameEntry.executable

            val gameFile = File(executablePath)

            val parentPath = gameFile.parent
            // A bare file name such as Game.exe has no parent, so the error is shown before any
            // folder is set or any job is launched.
            if (parentPath == null) {
                extractDialog.element!!.dismiss()
                MaterialDialog(fragment.requireContext())
                    .message(R.string.parent_is_null)
                    .positiveButton(R.string.close)
                    .show()

                return
            }

            // Example: for /sdcard/Game/Game.exe, /sdcard/Game/resources/app is used if it exists,
            // and /sdcard/Game otherwise.
            fragment.gameEntry.folder = if (File("$parentPath/resources/app").exists()) {
                "$parentPath/resources/app"
            } else {
                parentPath
            }

            val fileName = gameFile.name
            val extractedFile: Ref.ObjectRef<File?> = Ref.ObjectRef()

            AppConfigUtils.launch(
                AppConfigUtils.scopeOf(Dispatchers.IO),
                ExtractErrorHandler(fragment, extractDialog),
                block = { ProgressDialogCoroutine(fragment, gameFile, extractDialog, fileName, extractedFile).run() },
            ).invokeOnCompletion(
                ProgressDialogErrorHandler(fragment, extractDialog, extractedFile),
            )

            initialComplete.show()
        }
    }
}
