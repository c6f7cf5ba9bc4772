package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.file.JoiFile

/**
 * Click listener for the "add new folder" button of the folder list.
 *
 * Opens the folder picker and passes the picked folder to [FolderSelectionUriListener].
 */
class FolderSelectionAddFolderListener(private val joiFile: JoiFile?, private val fragment: LauncherFragment, private val context: Context): (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // If joiFile is null, all three calls are skipped and no picker opens. The result callback
        // is set before selectDir, so the picked folder reaches a fresh
        // FolderSelectionUriListener.
        joiFile?.legacy = true
        joiFile?.onResult = FolderSelectionUriListener(fragment, context)
        joiFile?.selectDir()
    }
}
