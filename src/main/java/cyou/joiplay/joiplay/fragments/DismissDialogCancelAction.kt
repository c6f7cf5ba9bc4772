package cyou.joiplay.joiplay.fragments

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Generic dialog action that simply dismisses the dialog.
 */
object DismissDialogCancelAction : Function1<MaterialDialog, Unit> {
    /**
     * A single shared instance. It behaves exactly like DismissDialogAction.
     */
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
