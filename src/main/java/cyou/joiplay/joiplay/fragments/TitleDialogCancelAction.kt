/*
 * Cancel handler for the title dialog: it clears the pending intent game entry, so later steps see
 * none, then dismisses the dialog.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal class TitleDialogCancelAction(
    private val fragment: LauncherFragment,
    private val titleDialog: MaterialDialog
    ): (MaterialDialog) -> Unit {

    override fun invoke(it: MaterialDialog) {
        fragment.intentGameEntry = null
        titleDialog.dismiss()
    }

}
