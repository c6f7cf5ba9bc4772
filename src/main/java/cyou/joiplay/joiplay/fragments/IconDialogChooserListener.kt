package cyou.joiplay.joiplay.fragments

import android.content.Context
import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.joiplay.joiplay.R
import java.io.File

/**
 * Opens a file chooser for picking the game icon.
 *
 * The chooser starts in the folder of the game executable, or in the external storage
 * directory if that folder is unknown.
 */
class IconDialogChooserListener(private val context: Context, private val fragment: LauncherFragment): (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // With noAutoDismiss, button presses don't close the chooser, so the click listeners
        // decide when it closes.
        val selectDialog = MaterialDialog(context)
            .title(R.string.chose_file)
            .negativeButton(R.string.cancel, click = IconDialogBackListener(fragment, context))
            .positiveButton(R.string.choose, click = IconDialogChooseListener)
            .noAutoDismiss()

        // The parent is null when the executable path has no directory part, for example a bare
        // file name. In that case the chooser starts at the external storage root.
        val gamePath = File(fragment.gameEntry.executable).parent ?: Environment.getExternalStorageDirectory().absolutePath

        selectDialog.fileChooser(fragment.requireContext(), File(gamePath), filter = IconFileFilter, selection = IconFileSelectedListener(fragment, context))
        selectDialog.show()
    }
}
