package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * This ignores the dialog passed in and dismisses the captured progress dialog. Used as a value,
 * `DismissDialogAction` dismisses the dialog it is given.
 */
internal class DismissDialogAction(private val progDialog: MaterialDialog) : (MaterialDialog) -> Unit {
    override operator fun invoke(it: MaterialDialog) {
        progDialog.dismiss()
    }

    companion object : (MaterialDialog) -> Unit {
        override fun invoke(dialog: MaterialDialog) {
            dialog.dismiss()
        }
    }
}
