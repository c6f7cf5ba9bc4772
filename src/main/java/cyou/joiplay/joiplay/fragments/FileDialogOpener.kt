/*
 * Click callback that replaces the current dialog with a file chooser for picking a game's launch
 * file. The chooser starts in the folder saved under the defFolder setting, or in external storage
 * when none is saved. It lists only entries that pass ExecutableFileFilter and hands the chosen
 * file to FileChosenHandler.
 */
package cyou.joiplay.joiplay.fragments

import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import utils.AppConfigUtils
import cyou.joiplay.joiplay.JoiPlay
import cyou.joiplay.joiplay.R
import java.io.File

class FileDialogOpener(
    private val showDialog: MaterialDialog,
    private val fragment: LauncherFragment
) : (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        val dialog = MaterialDialog(showDialog.context)
            .title(R.string.chose_file)
            .negativeButton(R.string.cancel, click = CancelGameDialog)
            .positiveButton(R.string.choose, click = CancelGameDialog)
            .noAutoDismiss()

        dialog.fileChooser(
            context = fragment.requireContext(),
            initialDirectory = File(
                AppConfigUtils.getString(
                    JoiPlay.settings.app,
                    "defFolder",
                    Environment.getExternalStorageDirectory().absolutePath
                )
            ),
            filter = ExecutableFileFilter,
            selection = FileChosenHandler(
                fragment,
                dialog
            )
        )
        dialog.show()
        // The launching dialog is closed only after the chooser is shown.
        showDialog.dismiss()
    }
}
