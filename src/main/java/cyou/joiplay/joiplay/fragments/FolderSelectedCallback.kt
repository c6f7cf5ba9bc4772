/*
 * Copies the folder picked in a MaterialDialog to the SettingsFragment's currentFolder as an
 * absolute path, and leaves currentFolder as it was when no folder is selected.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFolder

internal class FolderSelectedCallback(
    private val fragment: SettingsFragment
) : (com.afollestad.materialdialogs.MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        if (dialog.selectedFolder() != null) {
            val file = dialog.selectedFolder()!!
            fragment.currentFolder = file.absolutePath
        }
    }
}
