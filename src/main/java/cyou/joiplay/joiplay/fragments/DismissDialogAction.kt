package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * This ignores the dialog passed in and dismisses the captured progress dialog.
 */
internal class DismissDialogAction(private val progDialog: MaterialDialog) : (MaterialDialog) -> Unit {
    override operator fun invoke(it: MaterialDialog) {
        progDialog.dismiss()
    }
}
