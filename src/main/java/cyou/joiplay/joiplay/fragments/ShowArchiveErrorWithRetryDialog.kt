/*
 * Shows the archive error dialog but deletes the extracted files only when the user presses OK,
 * through DeleteExtractedFilesOnClick.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.joiplay.R

class ShowArchiveErrorWithRetryDialog(
    private val fragment: LauncherFragment
) : () -> Unit {
    override fun invoke() {
        MaterialDialog(fragment.requireContext()).show {
            title(R.string.error)
            message(R.string.dialog_archive_error)
            positiveButton(R.string.ok, click = DeleteExtractedFilesOnClick(fragment))
        }
    }
}
