/*
 * Button callback that dismisses the stored dialog, not necessarily the one passed to invoke.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

internal class IconSelectionCancelHandler(
    private val dialog: MaterialDialog
) : (MaterialDialog) -> Unit {
    override fun invoke(clicked: MaterialDialog) {
        dialog.dismiss()
    }
}
