/*
 * Handles the Choose button of the legacy folder prompt by starting the directory picker and
 * routing its result through FolderSelectionItemListener.
 */
package cyou.joiplay.joiplay.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.JoiPlay

/**
 * "Choose" of the folder prompt before Android 11: opens the folder picker and goes on with the
 * picked folder as [FolderSelectionItemListener] does with a listed one.
 */
class FolderSelectionLegacyListener(private val fragment: LauncherFragment, private val context: Context) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // The prompt is built with noAutoDismiss, so it is closed here.
        dialog.dismiss()
        // Without a JoiFile the prompt just closes.
        val joiFile = JoiPlay.joiFile ?: return
        joiFile.legacy = true
        // The picked Uri's path is passed as the item text with index 0; a null path gives an
        // empty string.
        joiFile.onResult = { uri -> FolderSelectionItemListener(fragment, context).invoke(dialog, 0, uri.path ?: "") }
        joiFile.selectDir()
    }
}
