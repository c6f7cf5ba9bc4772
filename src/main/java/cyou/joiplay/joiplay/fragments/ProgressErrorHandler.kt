/*
 * Error callback that closes the progress dialog and shows a could-not-extract snackbar.
 */
package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.utilities.LauncherUtils

import kotlin.jvm.internal.Ref

internal class ProgressErrorHandler(
    private val progressDialog: Ref.ObjectRef<MaterialDialog>,
    private val fragment: LauncherFragment
) : () -> Unit {
    override fun invoke() {
        // The dialog is read from the shared reference at call time, so it is whichever dialog was
        // stored there last.
        progressDialog.element.dismiss()
        LauncherUtils.showSnackbar(
            fragment.requireContext(),
            fragment.requireView(),
            R.string.could_not_extract_game_files
        )
    }
}
